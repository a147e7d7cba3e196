/*
 * Decodes a comprehensive-permission record from BER bytes when the object is built, keeping the
 * raw bytes and one trimmed permission string.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 包括的な許可情報を解析するクラス
 */
public class RCComprehensivePermission {
  private byte[] encoded;
  private String permission;

  public RCComprehensivePermission(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCComprehensivePermission:\n");
    buf.append("  Permission: " + this.permission + "\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public String getPermission() {
    return this.permission;
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    // Only the first object is read, and its tag is not checked. If there is no object, or its
    // text is blank after trimming, permission stays null.
    BERObject obj = parser.readObject();
    if (obj == null) {
      return;
    }
    this.permission = obj.getStringValue().trim();
    if (this.permission.length() == 0) {
      this.permission = null;
    }
  }
}
