/*
 * Extracts the face image from a BER-encoded file. The constructor scans all objects and keeps the
 * value of the last one tagged 0x11, and getBitmapARGB passes those raw bytes to RC2Util for
 * decoding.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

public class RC2FaceImage {

    private static final int TAG_FACE = 0x11;

    private byte[] encoded;

    /** 顔の画像データ (JPEG2000) */
    private byte[] data;

    /**
     * 顔画像情報を読み込む。
     *
     * @param encoded バイナリ表現
     */
    public RC2FaceImage(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        return "RC2FaceImage:\n";
    }

    /**
     * バイナリ表現を返す。
     *
     * @return バイナリ表現
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 顔画像データ(JPEG2000)を返す。
     *
     * @return 顔画像データ。ファイルが空の場合はnull。
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 顔画像を ARGB ビットマップとして返す。
     */
    public BitmapARGB getBitmapARGB() {
        return RC2Util.decodeJpeg2000(data);
    }

    /* 以下、内部実装 */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            if (obj.getTag() == TAG_FACE) {
                this.data = obj.getValue();
                // A zero-length value becomes null, the same result as a file without the tag, so
                // callers only need to check for null.
                if (this.data.length == 0) {
                    this.data = null;
                }
            }
        }
    }

}
