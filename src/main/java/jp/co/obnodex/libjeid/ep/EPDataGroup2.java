/*
 * Extracts the face image bytes from data group 2 of an e-passport. The constructor stores the
 * bytes, sets file IDs "0102" and 0x02, then descends through nested BER objects to one image
 * value and keeps it minus its first 46 bytes. toString prints only the class name.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 電子パスポートの顔データを表現するクラス
 */
public class EPDataGroup2 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "0102";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x02;

    private byte[] face;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG2バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG2バイナリ
     */
    public EPDataGroup2(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup2.FID;
        this.sfid = EPDataGroup2.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup2:\n");
        return buf.toString();
    }

    /**
     * JPEG形式の顔画像データを返す。
     * 注：現在は画像データの先頭46バイトを削っているのみ。
     *
     * @return JPEG形式の顔画像データ
     */
    public byte[] getFaceJpeg() {
        return this.face;
    }

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject template = parser.readObject();
        parser = new BERParser(template.getValue());
        // Only the first group inside the outer template is used; later groups are not read.
        BERObject groupTemplate = parser.readObject();
        parser = new BERParser(groupTemplate.getValue());
        // 先頭の要素を読み飛ばす
        parser.readObject();
        // Within the group, and again within the unit, the first child is skipped and the second
        // is taken, so this path relies on at least two children at each level.
        BERObject unit = parser.readObject();
        parser = new BERParser(unit.getValue());
        // 先頭の要素を読み飛ばす
        parser.readObject();
        BERObject image = parser.readObject();
        byte[] bdb = image.getValue();
        // Copies from offset 46 to the end, e.g. a 1000-byte value yields 954 bytes; a value
        // shorter than 46 bytes makes copyOfRange throw IllegalArgumentException.
        this.face = Arrays.copyOfRange(bdb, 46, bdb.length);
    }
}
