/*
 * Takes a TIFF image from the value of the first BER object and decodes it during construction
 * into a bitmap packed at one bit per pixel. decode checks the first IFD's size, accepts only
 * compression 4, runs each strip through a CCITT fax decoder and joins the rows, bits inverted,
 * into bitmap. width, height and bwidth describe that buffer. getBitmapARGB and toPng both render
 * the same bitmap, so both depend on decode having completed.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.priv.CCITTFaxDecoderStream;
import jp.co.obnodex.libjeid.priv.Png;
import jp.co.obnodex.libjeid.priv.TIFFIFD;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 券面画像（TIFF）を解析するクラス
 */
public class RCCardEntries {
  private byte[] encoded;
  private byte[] tiff;
  private int width;
  private int height;
  /**
   * Bytes per bitmap row, which is the width rounded up to whole bytes: a 10-pixel row takes (10 +
   * 7) / 8 = 2 bytes.
   */
  private int bwidth;
  private byte[] bitmap;

  public RCCardEntries(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCCardEntries:\n");
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public byte[] getTiff() {
    return this.tiff;
  }

  public BitmapARGB getBitmapARGB() throws IOException {
    if ((long) this.width * this.height > Integer.MAX_VALUE) {
      throw new IOException("image size too large: " + this.width + "x"
          + this.height);
    }
    /* expand each bit of the bitmap to 0 or 255 */
    int[] data = new int[this.width * this.height];
    for (int i = 0; i < this.height; i++) {
      for (int j = 0; j < this.width; j++) {
        // Pixel j of row i sits in byte i * bwidth + j / 8 at bit 7 - j % 8, most significant bit
        // first. For j = 9 that is the row's second byte shifted right by 6, and a set bit becomes
        // 255.
        byte b = this.bitmap[i * this.bwidth + j / 8];
        data[i * this.width + j] = 255 * ((b >> 7 - (j % 8)) & 1);
      }
    }

    DataBlkInt[] blks = new DataBlkInt[1];
    DataBlkInt blk = new DataBlkInt(0, 0, this.width, this.height);
    blk.setDataInt(data);
    blks[0] = blk;

    return new BitmapARGB(blks);
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj = parser.readObject();
    if (obj == null) {
      throw new IOException("decode error: object not found");
    }
    this.tiff = obj.getValue();

    TIFFIFD ifd = TIFFIFD.readIFDs(this.tiff).get(0);
    long imageWidth = ifd.getImageWidth();
    long imageLength = ifd.getImageLength();
    // The width cap keeps width + 7 from overflowing int when bwidth is computed. The product
    // check keeps the bitmap's byte count within an int-sized array.
    if (imageWidth <= 0 || imageWidth > Integer.MAX_VALUE - 7
        || imageLength <= 0 || imageLength > Integer.MAX_VALUE
        || ((imageWidth + 7) / 8) * imageLength > Integer.MAX_VALUE) {
      throw new IOException("decode error: invalid image size");
    }
    this.width = (int) imageWidth;
    this.bwidth = (this.width + 7) / 8;
    this.height = (int) imageLength;

    switch (ifd.getCompression()) {
    case 4:
      int type = 4;
      int fillOrder = (ifd.getByteOrder() == 1) ? 2 : 1;
      long stripRows = ifd.getRowsPerStrip();
      if (stripRows <= 0) {
        throw new IOException("decode error: invalid rows per strip");
      }
      int rowsPerStrip = (int) Math.min(stripRows, this.height);

      List<byte[]> strips = ifd.getStrips();

      this.bitmap = new byte[this.bwidth * this.height];
      int bitmapIndex = 0;

      for (byte[] strip : strips) {
        ByteArrayInputStream is = new ByteArrayInputStream(strip);
        CCITTFaxDecoderStream decoder = new CCITTFaxDecoderStream(is,
            this.width, type, fillOrder, 0L);

        byte[] stripBitmap = new byte[this.bwidth * rowsPerStrip];
        int pos = 0;
        int read;
        do {
          read = decoder.read(stripBitmap, pos, stripBitmap.length - pos);
          pos += read;
        } while (pos < stripBitmap.length && read > -1);

        /* copy the decoded strip with its bits inverted */
        for (int i = 0; i < stripBitmap.length; i++) {
          // Each strip buffer is rowsPerStrip rows tall, so the last one can hold more rows than
          // remain in the image. Stopping at bwidth * height bytes drops that excess: height 100
          // with 64 rows per strip decodes 128 rows, and the last 28 are cut.
          if (bitmapIndex == this.bitmap.length) {
            break;
          }
          this.bitmap[bitmapIndex++] = (byte) ~stripBitmap[i];
        }
      }
      break;
    default:
      throw new UnsupportedEncodingException(
          "encode type " + ifd.getCompression() + " is not supported");
    }
  }

  public byte[] toPng() throws IOException {
    return Png.encode(this.bitmap, this.width, this.height);
  }
}
