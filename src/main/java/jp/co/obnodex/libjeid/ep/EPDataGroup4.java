/*
 * Wraps the bytes of data group 4 under file ID "0104" and short ID 0x04. Nothing is extracted
 * from them, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 電子パスポートの虹彩データを表現するクラス
 */
public class EPDataGroup4 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0104";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x04;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG4バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG4バイナリ
     */
    public EPDataGroup4(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup4.FID;
        this.sfid = EPDataGroup4.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup4:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
