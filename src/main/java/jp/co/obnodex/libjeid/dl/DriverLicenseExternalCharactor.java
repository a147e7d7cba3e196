/*
 * Holds one external-character glyph: the first byte gives the pixel size in BCD and the rest is
 * CCITT fax-compressed image data. The constructor reads the size, derives the bytes per bitmap
 * row and decodes straight away into a bit-inverted bitmap. toHTML and toJsonObject both render
 * that bitmap as a Base64 PNG through toPng, and toString embeds the HTML form.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.CCITTFaxDecoderStream;
import jp.co.obnodex.libjeid.priv.Png;
import jp.co.obnodex.libjeid.util.JsonMap;
import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

/**
 * 外字データ (1文字)
 */
class DriverLicenseExternalCharactor {
    private int psize;
    private int bwidth;
    private byte[] data;
    private byte[] bitmap;

    /**
     * コンストラクタ。
     */
    public DriverLicenseExternalCharactor(final byte[] encoded) throws IOException {
        // Needs the size byte plus at least one byte of image data.
        if (encoded.length < 2) {
            throw new IOException("few encoded bytes");
        }
        /*
         * 先頭1バイトは外字のピクセルサイズ(BCD)、以降は符号化された画像データ。
         */
        this.psize = Integer.parseInt(String.format("%X", encoded[0]), 10);
        // The BCD size is read by formatting the byte as hex and parsing that as decimal, e.g.
        // 0x24 gives "24" and then 24; a byte such as 0x2A gives "2A" and throws
        // NumberFormatException. Rows are rounded up to whole bytes: 24 gives 3, 25 gives 4.
        this.bwidth = (this.psize + 7) / 8;
        this.data = Arrays.copyOfRange(encoded, 1, encoded.length);
        this.decode();
    }

    /**
     * toString
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseExternalCharactor: ");
        buf.append("psize=" + this.psize);
        buf.append(", len=" + this.data.length);
        buf.append(", data=" + Hex.encode(this.data));
        buf.append("\n");
        try {
            buf.append("html: " + this.toHTML());
        } catch (java.io.IOException e) {
            buf.append(e);
        }
        return buf.toString();
    }

    /**
     * Draws the glyph as text, one line per row, reading bits most significant first; a set bit
     * prints blank and a clear bit prints a filled square.
     */
    private String toAA() {
        StringBuffer sb = new StringBuffer();
        int i;
        int m;
        for (int y = 0; y < this.psize; y++) {
            for (int x = 0; x < this.psize; x++) {
                i = x / 8;
                m = x % 8;
                if ((this.bitmap[y * this.bwidth + i] & (0x80 >> m)) == 0) {
                    sb.append("■");
                } else {
                    sb.append("　");
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 外字データをPNG画像にした内容のbyte配列を返します。
     *
     * @return PNG画像のbyte配列
     * @throws IOException PNG画像への変換に失敗した場合
     */
    private byte[] toPng() throws java.io.IOException {
        // The bitmap is square, psize by psize, with bwidth bytes per row.
        return jp.co.obnodex.libjeid.priv.Png.encode(this.bitmap, this.psize, this.psize);
    }

    /**
     * 外字データをHTMLフラグメントに変換して返します。
     *
     * @return HTMLフラグメント
     * @throws IOException PNG画像への変換に失敗した場合
     */
    public String toHTML() throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<img src=\"data:image/png;base64,");
        sb.append(Base64.encodeBytes(this.toPng()));
        // Scales the image to the text height and nudges it down to sit on the baseline.
        sb.append("\" style=\"height: 1em; " + "position: relative; top: 0.14em;\"/>");
        return sb.toString();
    }

    /**
     * 外字データをJSONオブジェクトに変換して返します。
     *
     * @return JSONオブジェクト
     * @throws IOException PNG画像への変換に失敗した場合
     */
    JsonMap toJsonObject() throws java.io.IOException {
        JsonMap obj = new JsonMap();
        obj.put("type", "image/png");
        obj.put("value", Base64.encodeBytes(this.toPng()));
        return obj;
    }

    /**
     * 復号します。
     *
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(this.data);
        CCITTFaxDecoderStream decoder = new CCITTFaxDecoderStream(is, this.psize, 4, 1, 0L);
        // Sized for psize rows of bwidth bytes each.
        this.bitmap = new byte[this.bwidth * this.psize];
        int pos = 0, read;
        // read may return fewer bytes than asked, so it is repeated until the bitmap is full or
        // the stream reports -1; bytes never filled stay zero.
        do {
            read = decoder.read(this.bitmap, pos, this.bitmap.length - pos);
            pos += read;
        } while (pos < this.bitmap.length && read > -1);
        // ビットを反転
        for (int i = 0; i < this.bitmap.length; i++) {
            this.bitmap[i] = (byte) (~this.bitmap[i]);
        }
    }
}
