/*
 * Extracts the back-side address image from a BER-encoded file. The constructor scans every object
 * and keeps the value of the last one tagged 0xd1, and getBitmapARGB hands those raw bytes to
 * RC2Util for decoding.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

public class RC2AddressImage {

    private static final int TAG_ADDRESS = 0xd1;

    /** バイナリ表現。 */
    private byte[] encoded;

    /** アドレスの画像データ (MMR TIFF) */
    private byte[] data;

    /**
     * アドレス(裏面表示用)情報を読み込む。
     *
     * @param encoded バイナリ表現
     */
    public RC2AddressImage(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        return "RC2AddressImage:\n";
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
     * アドレスの画像データ (MMR TIFF) を返す。
     *
     * @return アドレスの画像データ。ファイルが空の場合は null。
     */
    public byte[] getData() {
        return data;
    }

    /**
     * アドレスの画像を ARGB ビットマップとして返す。
     */
    public BitmapARGB getBitmapARGB() {
        return RC2Util.decodeMmrTiff(data);
    }

    /* 以下、内部実装 */

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            if (obj.getTag() == TAG_ADDRESS) {
                this.data = obj.getValue();
                // An empty value is stored as null, as is a file without the tag, so getData and
                // getBitmapARGB see no image rather than a zero-length array.
                if (this.data.length == 0) {
                    this.data = null;
                }
            }
        }
    }

}
