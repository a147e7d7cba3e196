/*
 * Decodes data group 1 of an e-passport into its MRZ text. The constructor stores the bytes, sets
 * file IDs "0101" and 0x01, then opens the outer BER object and scans its children for tag 0x1F,
 * whose value becomes the MRZ string. Other tags are skipped, and the MRZ stays null if the tag is
 * missing.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 電子パスポートの機械読取情報部分のデータを表現するクラス
 */
public class EPDataGroup1 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0101";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x01;

    private String mrz;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG1バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG1バイナリ
     */
    public EPDataGroup1(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup1.FID;
        this.sfid = EPDataGroup1.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup1:\n");
        buf.append("  MRZ: " + this.mrz + "\n");
        return buf.toString();
    }

    /**
     * MRZ文字列を返す。
     *
     * @return MRZ文字列
     */
    public String getMRZ() {
        return this.mrz;
    }

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject seq = parser.readObject();
        // The children live in the outer object's value, so a second parser walks them until
        // readObject returns null; a repeated 0x1F overwrites the earlier one.
        parser = new BERParser(seq.getValue());
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            switch(tag){
            case 0x1F: // MRZ
                this.mrz = obj.getStringValue();
                break;
            default:
                break;
            }
        }
    }
}
