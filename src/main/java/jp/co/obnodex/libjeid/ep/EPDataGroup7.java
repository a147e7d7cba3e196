/*
 * Wraps the bytes of data group 7 under file ID "0107" and short ID 0x07. Nothing is extracted
 * from them, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * Display Data
 */
public class EPDataGroup7 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0107";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x07;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG7バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG7バイナリ
     */
    public EPDataGroup7(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup7.FID;
        this.sfid = EPDataGroup7.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup7:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
