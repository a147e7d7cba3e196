/*
 * Decodes an address record from BER bytes when the object is built, keeping the raw bytes and
 * three text fields. The constructor stores the input and then runs decode, which scans each
 * object and fills date, code and address by tag. The getters and toString only read that decoded
 * state.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 住所情報を解析するクラス
 */
public class RCAddress {
  private byte[] encoded;
  private String date;
  private String code;
  private String address;

  /**
   * Decoding runs inside the constructor, so a parse failure comes out as an IOException and no
   * partly filled object is returned.
   */
  public RCAddress(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCAddress:\n");
    buf.append("  Date: " + this.date + "\n");
    buf.append("  Code: " + this.code + "\n");
    buf.append("  Address: " + this.address + "\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public String getDate() {
    return this.date;
  }

  public String getCode() {
    return this.code;
  }

  public String getAddress() {
    return this.address;
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    // Each matching tag overwrites its field, so a repeated tag keeps its last value. Other tags
    // are skipped, and a field whose tag never appears stays null.
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x12: // 年月日
        this.date = obj.getStringValue().trim();
        if (this.date.length() == 0) {
          this.date = null;
        }
        break;
      case 0x13: // 住所コード
        this.code = obj.getStringValue().trim();
        if (this.code.length() == 0) {
          this.code = null;
        }
        break;
      case 0x14: // 住所
        this.address = obj.getStringValue().trim();
        if (this.address.length() == 0) {
          this.address = null;
        }
        break;
      }
    }
  }
}
