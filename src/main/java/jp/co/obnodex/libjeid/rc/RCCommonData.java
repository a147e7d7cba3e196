/*
 * Decodes a common-data record from BER bytes when the object is built, keeping the raw bytes and
 * a version string read from tag 0x00.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 共通データを解析するクラス
 */
public class RCCommonData {
  private byte[] encoded;
  private String version;

  public RCCommonData(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCCommonData:\n");
    buf.append("  Version: " + this.version + "\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public String getVersion() {
    return this.version;
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    // Unlike the text fields of the other records here, the version is stored untrimmed and a
    // blank value is kept as is. A repeated tag leaves the last value.
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x00: // バージョン
        this.version = obj.getStringValue();
        break;
      }
    }
  }
}
