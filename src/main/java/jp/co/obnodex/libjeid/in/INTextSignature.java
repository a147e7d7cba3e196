/*
 * Parses the text signature record, which carries digests of the number and attributes files plus
 * an RSA signature. decode keeps the first 70 bytes of the outer value as hash A, the signed
 * portion, then walks the child TLVs for tags 0x31, 0x32 and 0x33. INTextFiles compares the two
 * digests with recomputed ones and verifies the signature over hash A.
 */
package jp.co.obnodex.libjeid.in;

import java.io.IOException;
import java.security.Security;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * INマイナンバーカードのテキスト券面事項署名ﾌｧｲﾙのクラスです。
 */
class INTextSignature {
    static {
        // Registers "BC" if it is absent, like the other classes that request the provider by
        // name.
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private byte[] encoded;
    private byte[] hashA;
    private byte[] myNumberHash;
    private byte[] attrsHash;
    private byte[] signature;

    /**
     * <code>INTextSignature</code>のインスタンスを作成します。
     *
     * @param encoded 券面テキスト電子署名データ
     * @throws IOException 解析失敗
     */
    public INTextSignature(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /**
     * 内部データを利用しテキスト表記し取得します。
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("INTextSignature:\n");
        // Absent fields are left out, and hash A is never printed.
        if (myNumberHash != null) {
            buf.append("  個人番号ハッシュ: " + Hex.encode(myNumberHash) + "\n");
        }
        if (attrsHash != null) {
            buf.append("  4属性ハッシュ: " + Hex.encode(attrsHash) + "\n");
        }
        if (signature != null) {
            buf.append("  署名データ: " + Hex.encode(signature) + "\n");
        }
        return buf.toString();
    }

    /** {@link #INTextSignature(byte[])}の引数を返します。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * TLV形式でコストラクタに渡されたデータを解析して取得したマイナンバーハッシュを返します。
     *
     * @return 解析結果
     */
    public byte[] getMyNumberHash() {
        return myNumberHash;
    }

    /**
     * TLV形式でコストラクタに渡されたデータを解析して取得した個人4属性のハッシュを返します。
     *
     * @return 解析結果
     */
    public byte[] getAttributesHash() {
        return attrsHash;
    }

    /**
     * TLV形式でコストラクタに渡されたデータを解析して取得したハッシュA を返します。
     *
     * @return 解析結果
     */
    protected byte[] getHashA() {
        return this.hashA;
    }

    /**
     * TLV形式でコストラクタに渡されたデータを解析して取得した署名データを返します。
     *
     * @return 解析結果
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * TLV形式でコストラクタに渡されたデータを解析しマイナンバーと4属性のハッシュ、
     * 署名データを取得し、フィールド変数に保持します。
     *
     * @throws IOException 解析エラー時
     */
    private void decode() throws IOException {
        BERParser parser;
        BERObject wrap;
        BERObject obj;

        parser = new BERParser(encoded);
        wrap = parser.readObject();
        // 値の先頭70バイトが署名対象
        this.hashA = Arrays.copyOfRange(wrap.getValue(), 0, 70);

        // hashA is a slice of the raw value, so it includes the child tags and lengths. If the
        // value is shorter than 70 bytes, copyOfRange pads hashA with zeros instead of throwing.
        parser = new BERParser(wrap.getValue());
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            // Unlisted tags fall to default and are ignored; a repeated tag keeps its last value.
            switch (tag) {
            case 0x31:
                // Tag #31 個人番号のハッシュ
                myNumberHash = obj.getValue();
                break;

            case 0x32:
                // Tag #32 4属性ファイルのハッシュ
                attrsHash = obj.getValue();
                break;

            case 0x33:
                // Tag #33 署名データ
                signature = obj.getValue();
                break;
            default:

            }
        }
    }
}
