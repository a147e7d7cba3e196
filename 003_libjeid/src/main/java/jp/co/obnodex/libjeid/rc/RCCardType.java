package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * カード種別を解析するクラス
 */
public class RCCardType {
  private byte[] encoded;
  private String type;

  public RCCardType(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCCardType:\n");
    buf.append("  Type: " + this.type + "\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public String getType() {
    return this.type;
  }

  /**
   * Only tag 0x01 is kept, untrimmed and without the blank-to-null rule the other parsers use.
   * Type stays null if the tag is absent; a repeated tag overwrites.
   */
  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x01:
        this.type = obj.getStringValue();
        break;
      }
    }
  }
}
