/*
 * Wraps the bytes of data group 12 under file ID "010C" and short ID 0x0C. Nothing is extracted
 * from the bytes, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 将来の電子旅券のために使用するデータを表現するクラス
 */
public class EPDataGroup12 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010C";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0C;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG12バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG12バイナリ
     */
    public EPDataGroup12(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup12.FID;
        this.sfid = EPDataGroup12.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup12:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
