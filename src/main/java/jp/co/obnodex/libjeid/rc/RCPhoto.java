/*
 * Extracts a face photo stored as JPEG 2000 from BER bytes when the object is built, and can
 * decode it into an ARGB bitmap on demand. decode keeps the value of tag 0x11, or the last one if
 * the tag repeats. getPhotoBitmapARGB passes those bytes to JJ2000Decoder, and the resulting data
 * blocks feed BitmapARGB.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.util.JJ2000Decoder;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 顔写真を解析するクラス
 */
public class RCPhoto {
  private byte[] encoded;
  private byte[] photo;

  public RCPhoto(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCPhoto:\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public byte[] getPhoto() {
    return this.photo;
  }

  public BitmapARGB getPhotoBitmapARGB() throws IOException {
    // 写真データが空の場合はnullを返す
    if (this.photo.length == 0) {
      return null;
    }

    // The image is decoded on every call and nothing is cached, so repeated calls repeat the JPEG
    // 2000 work.
    DataBlkInt[] blks = JJ2000Decoder.decode(this.photo);
    return new BitmapARGB(blks);
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x11: // 顔写真（JPEG2000）
        this.photo = obj.getValue();
        break;
      }
    }
  }
}
