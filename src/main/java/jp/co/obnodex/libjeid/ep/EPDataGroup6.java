/*
 * Wraps the bytes of data group 6 under file ID "0106" and short ID 0x06. Nothing is extracted
 * from them, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * Reserved for future use
 */
public class EPDataGroup6 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0106";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x06;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG6バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG6バイナリ
     */
    public EPDataGroup6(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup6.FID;
        this.sfid = EPDataGroup6.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup6:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
