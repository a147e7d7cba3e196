/*
 * Wraps the bytes of data group 11 under file ID "010B" and short ID 0x0B. Nothing is extracted
 * from the bytes, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 将来の電子旅券のために使用するデータを表現するクラス
 */
public class EPDataGroup11 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010B";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0B;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG11バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG11バイナリ
     */
    public EPDataGroup11(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup11.FID;
        this.sfid = EPDataGroup11.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup11:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
