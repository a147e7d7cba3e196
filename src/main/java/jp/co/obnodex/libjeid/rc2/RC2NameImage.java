/*
 * Extracts the name image from a BER-encoded file. The constructor scans all objects and keeps the
 * value of the last one tagged 0x10, and getBitmapARGB passes those bytes to
 * RC2Util.decodeMmrTiff.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

public class RC2NameImage {

    private static final int TAG_NAME = 0x10;

    /** バイナリ表現。 */
    private byte[] encoded;

    /** 氏名の画像データ (MMR TIFF) */
    private byte[] data;

    /**
     * 基本4情報 (氏名表示用) を読み込む。
     *
     * @param encoded バイナリ表現
     */
    public RC2NameImage(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        return "RC2NameImage:\n";
    }

    /**
     * バイナリ表現を返す。
     *
     * @return バイナリ表現
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 氏名の画像データ (MMR TIFF) を返す。
     *
     * @return 氏名の画像データ。ファイルが空の場合は null。
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 氏名の画像を ARGB ビットマップとして返す。
     */
    public BitmapARGB getBitmapARGB() {
        return RC2Util.decodeMmrTiff(data);
    }

    /* 以下、内部実装 */

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            if (obj.getTag() == TAG_NAME) {
                this.data = obj.getValue();
                // Empty values become null, matching the case with no tag, so a later object with
                // this tag and an empty value clears an earlier image.
                if (this.data.length == 0) {
                    this.data = null;
                }
            }
        }
    }

}
