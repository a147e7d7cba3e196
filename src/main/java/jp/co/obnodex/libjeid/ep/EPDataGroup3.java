/*
 * Wraps the bytes of data group 3 under file ID "0103" and short ID 0x03. Nothing is extracted
 * from them, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 電子パスポートの指紋データを表現するクラス
 */
public class EPDataGroup3 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0103";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x03;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG3バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG3バイナリ
     */
    public EPDataGroup3(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup3.FID;
        this.sfid = EPDataGroup3.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup3:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
