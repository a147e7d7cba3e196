/*
 * Wraps the bytes of data group 13 under file ID "010D" and short ID 0x0D. Nothing is extracted
 * from the bytes, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 将来の電子旅券のために使用するデータを表現するクラス
 */
public class EPDataGroup13 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010D";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0D;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG13バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG13バイナリ
     */
    public EPDataGroup13(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup13.FID;
        this.sfid = EPDataGroup13.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup13:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
