/*
 * Decodes the common data file of an e-passport into the LDS version, the Unicode version and the
 * tag list. The constructor stores the bytes, sets the file IDs to "011E" and 0x1E, then parses.
 * Parsing opens the outer BER object, walks its children, keeps three tags and skips the rest.
 * Each field stays null when its tag is absent.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

/**
 * データグループの共通データを表現するクラス
 */
public class EPCommonData extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "011E";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x1E;

    private String ldsVersion;
    private String unicodeVersion;
    private byte[] tagList;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.COMバイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.COMバイナリ
     */
    public EPCommonData(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPCommonData.FID;
        this.sfid = EPCommonData.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPCommonData:\n");
        buf.append("  LDS Version: " + this.ldsVersion + "\n");
        buf.append("  Unicode Version: " + this.unicodeVersion + "\n");
        buf.append("  Tag List: " + Hex.encode(this.tagList) + "\n");
        return buf.toString();
    }

    /**
     * LDSバージョン情報を返す。
     * 例は"0107"のような4桁のバージョン番号
     *
     * @return LDS バージョン情報
     */
    public String getLDSVersion() {
        return this.ldsVersion;
    }

    /**
     * Unicodeバージョン情報を返す。
     * 例は"040001"のような6桁のバージョン番号
     *
     * @return Unicodeバージョン情報
     */
    public String getUnicodeVersion() {
        return this.unicodeVersion;
    }

    /**
     * Tag Listを返す。
     *
     * @return Tag List
     */
    public byte[] getTagList() {
        return this.tagList;
    }

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        // Only the first top-level object is read; its value holds the child elements, which a
        // second parser walks until readObject returns null.
        BERObject seq = parser.readObject();
        parser = new BERParser(seq.getValue());
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            switch(tag){
            // Version strings are taken as text from the element, e.g. "0107" for the LDS version;
            // a repeated tag overwrites the earlier value.
            case 0x01: // LDS Version Info
                this.ldsVersion = obj.getStringValue();
                break;
            case 0x36: // Unicode Version Info
                this.unicodeVersion = obj.getStringValue();
                break;
            case 0x1C: // Tag List
                // The tag list is kept as raw bytes; toString shows it as hex.
                this.tagList = obj.getValue();
            default:
                break;
            }
        }
    }
}
