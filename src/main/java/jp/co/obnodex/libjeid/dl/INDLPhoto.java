/*
 * Keeps the encoded face photo bytes and, on request, decodes them with the JJ2000 decoder into
 * data blocks that are wrapped as an ARGB bitmap.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.util.JJ2000Decoder;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 免許情報内の顔写真を保持するクラス.
 */
public class INDLPhoto {
    private byte[] encoded;

    /**
     * コンストラクタ.
     * 顔写真のエンコード済みデータを保持する.
     */
    public INDLPhoto(byte[] encoded) {
        this.encoded = encoded;
    }

    /**
     * INDLPhoto情報を文字列化して返す.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("INDLPhoto:\n");
        // Reports only the byte count; encoded must be non-null here.
        buf.append("  写真: " + encoded.length + "byte\n");
        return buf.toString();
    }

    /**
     * INDLPhotoファイルのエンコード済みデータを返す.
     */
    public byte[] getEncoded() { return encoded; }

    /**
     * 顔写真をBitmapARGBとして返す.
     */
    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        // Decoding runs on every call; the bitmap is not cached.
        DataBlkInt[] blks = JJ2000Decoder.decode(encoded);
        return new BitmapARGB(blks);
    }

}
