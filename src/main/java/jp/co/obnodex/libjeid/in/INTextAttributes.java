/*
 * Parses the text attributes record into header, name, address, birth date and sex, and computes a
 * SHA-256 digest of the record for integrity checks. The constructor runs decode at once, so a
 * malformed record or a missing provider surfaces as IOException from the constructor. decode
 * walks the children of the outer TLV by tag, then hashes the outer value minus its first 11
 * bytes. getHash exposes that digest to INTextFiles, which compares it with the attributes hash
 * read from the signature file.
 */
package jp.co.obnodex.libjeid.in;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * INマイナンバーカードのテキスト搭載4属性ﾌｧｲﾙEFです。
 *
 * このクラスのインスタンスは{@link INTextFiles#getAttributes()}で取得できます。
 */
public class INTextAttributes {
    static {
        // Ensures the "BC" provider exists, since decode requests SHA256 from it by name.
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private byte[] encoded;
    private byte[] header;
    private String name;
    private String addr;
    private String birth;
    private String sex;   // 1: 男, 2: 女

    private byte[] hash;

    /** <code>INTextAttributes</code>のインスタンスを作成します。
     *
     * @param encoded ｺﾏﾝﾄﾞから取得できる属性ﾃﾞｰﾀ
     * @throws IOException
     */
    public INTextAttributes(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /** 内部データを利用しテキスト表記し取得します。
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("INTextAttributes:\n");
        buf.append("  ヘッダ: " + Hex.encode(getHeader()) + "\n");
        buf.append("  氏名: " + getName() + "\n");
        buf.append("  住所: " + getAddr() + "\n");
        buf.append("  生年月日: " + getBirth() + "\n");
        buf.append("  性別: " + getSexString() + "\n");
        return buf.toString();
    }

    /** コストラクタに渡された属性を生ﾃﾞｰﾀを取得します。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /** ヘッダ情報を取得します。
     */
    public byte[] getHeader() {
        return header;
    }

    /** 個人の氏名を取得します。
     */
    public String getName() {
        return name;
    }

    /** 個人の住所を取得します。
     */
    public String getAddr() {
        return addr;
    }

    /** 個人の生年月日を取得します。
     */
    public String getBirth() {
        return birth;
    }

    public String getSex() {

        return sex;
    }

    /** 得られている性別を文字列で取得します。
     */
    public String getSexString() {
        // Assumes tag 0x25 was present: switching on a null String throws NullPointerException,
        // and toString reaches this too. "1" gives 男性, "2" gives 女性, and any other value gives 不明.
        switch(sex) {
        case "1":
            return "男性";
        case "2":
            return "女性";
        default:
            return "不明";
        }
    }

    /** TLV形式でデータ構造の内部情報を取得しセットします。
     */
    private void decode() throws IOException {
        BERParser parser;
        BERObject wrap;
        BERObject obj;

        // 最上位のTLV
        parser = new BERParser(encoded);
        wrap = parser.readObject();
        // Children are read from the wrapper's value; tags not listed are ignored, and a repeated
        // tag keeps its last value.
        parser = new BERParser(wrap.getValue());
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            switch (tag) {
            case 0x21:  // Tag #21 個人の属性情報ヘッダ
                header = obj.getValue();
                break;

            case 0x22:  // Tag #22 個人の氏名
                name = obj.getStringValue();
                break;

            case 0x23:  // Tag #23 個人の住所
                addr = obj.getStringValue();
                break;

            case 0x24:  // Tag #24 個人の生年月日
                birth = obj.getStringValue();
                break;

            case 0x25:  // Tag #25 個人の性別: 1: 男, 2: 女
                sex = obj.getStringValue();
                break;
            }
        }

        // ハッシュ算出
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256", "BC");
            // contents must hold at least 11 bytes, or copyOfRange throws
            // IllegalArgumentException, which this catch does not handle. For example, a 200-byte
            // value hashes its bytes 11 to 199.
            byte[] contents = wrap.getValue();
            // 値の先頭11バイトを除いた部分が対象
            byte[] target = Arrays.copyOfRange(contents, 11, contents.length);
            md.update(target);
            this.hash = md.digest();
        } catch (NoSuchProviderException | NoSuchAlgorithmException ex) {
            this.hash = null;
            throw new IOException(ex);
        }
    }

    /** 解析時に算出したハッシュを取得します。
     */
    protected byte[] getHash() {
        return this.hash;
    }
}
