/*
 * Decodes an update-status record from BER bytes when the object is built, keeping the raw bytes
 * and one status string from tag 0x17.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 更新状態を解析するクラス
 */
public class RCUpdateStatus {
  private byte[] encoded;
  private String status;

  public RCUpdateStatus(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCUpdateStatus:\n");
    buf.append("  Status: " + this.status + "\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public String getStatus() {
    return this.status;
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    // Each object is scanned and other tags are ignored. A repeated 0x17 keeps its last value, a
    // value that is blank after trimming becomes null, and a missing tag leaves status null.
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x17: // 更新状態
        this.status = obj.getStringValue().trim();
        if (this.status.length() == 0) {
          this.status = null;
        }
        break;
      }
    }
  }
}
