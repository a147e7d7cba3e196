/*
 * Holds the personal number record. The constructor keeps the raw bytes, and decode takes the
 * string value of the first TLV in them. getHash digests those raw bytes so they can be compared
 * with the number hash in the signature file.
 */
package jp.co.obnodex.libjeid.in;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * INマイナンバーカードのテキスト搭載個人番号のクラスです。
 */
public class INTextMyNumber {

    private byte[] encoded;
    private String myNumber;

    /** <code>INTextMyNumber</code>のインスタンスを作成します。
     *
     * @param encoded コマンドから取得できる MyNumberデータ
     * @throws IOException
     */
    public INTextMyNumber(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /** 内部データを利用しテキスト表記し取得します。
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("INTextMyNumber:\n");
        buf.append("  個人番号: " + myNumber + "\n");
        return buf.toString();
    }

    /** コストラクタに渡された属性を生ﾃﾞｰﾀを取得します。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /** 個人番号を取得します。
     */
    public String getMyNumber() {
        return myNumber;
    }

    /**
     * データを解析し個人番号をセットします。
     *
     * @throws IOException 解析失敗時
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj = parser.readObject();
        // Only the first object is read; any bytes after it are not parsed.
        myNumber = obj.getStringValue();
    }

    /**
     * 個人番号データのハッシュを算出します。
     */
    protected byte[] getHash() {
        try {
            // Hashes the whole encoded record, tag and length included, not just the value. The
            // provider is requested by name; if it is not registered, the catch returns null
            // instead of throwing.
            MessageDigest md = MessageDigest.getInstance("SHA256", "BC");
            md.update(encoded);
            return md.digest();
        } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
