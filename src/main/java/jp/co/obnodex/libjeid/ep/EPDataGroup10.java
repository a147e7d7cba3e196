/*
 * Wraps the bytes of data group 10 under file ID "010A" and short ID 0x0A. Nothing is extracted
 * from the bytes, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 将来の電子旅券のために使用するデータを表現するクラス
 */
public class EPDataGroup10 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010A";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0A;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG10バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG10バイナリ
     */
    public EPDataGroup10(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup10.FID;
        this.sfid = EPDataGroup10.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup10:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
