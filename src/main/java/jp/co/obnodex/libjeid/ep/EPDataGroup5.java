/*
 * Wraps the bytes of data group 5 under file ID "0105" and short ID 0x05. Nothing is extracted
 * from them, so getEncoded, getFID and getShortFID are the only getters that return data, and
 * toString prints just the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 電子パスポートの肖像データを表現するクラス
 */
public class EPDataGroup5 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0105";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x05;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG5バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG5バイナリ
     */
    public EPDataGroup5(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup5.FID;
        this.sfid = EPDataGroup5.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup5:\n");
        return buf.toString();
    }

    private void decode() throws IOException {
        // TBD
    }
}
