/*
 * Parses the card's visual-face record and verifies its signature. decode walks the child TLVs of
 * the outer object into header, birth date, sex, key, name, address, JPEG2000 photo, signature,
 * expiry and tag 0x2A. getHashB, getHashC and getHashD digest fixed or computed byte ranges of the
 * raw record. verifySignature RSA-decrypts the signature with a certificate's key and checks that
 * the three digests it carries match those, in that order. The photo getters decode the JPEG2000
 * data into pixel blocks for use as an Android Bitmap or as plain ARGB.
 */
package jp.co.obnodex.libjeid.in;

import android.graphics.Bitmap;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.util.JJ2000Decoder;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * INマイナンバーカードの券面事項のクラスです。
 */

public class INVisualEntries {
    /**
     * A provider instance passed straight to Cipher.getInstance, so this class does not need
     * Bouncy Castle to be registered globally.
     */
    final protected static BouncyCastleProvider BC
        = new BouncyCastleProvider();

    private byte[] encoded;
    private byte[] header;
    private String birth;
    private byte[] pubkey;
    private String sex;    // 1: 男, 2: 女
    private byte[] name;
    private byte[] addr;
    private byte[] photo;  // JPEG2000
    private byte[] signature;
    private String expire;
    private byte[] code;

    /** <code>INVisualEntries</code>のインスタンスを作成します。
     *
     * @param encoded 券面事項データ
     * @throws IOException 解析失敗時
     */
    public INVisualEntries(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /** 内部データを利用しテキスト表記し取得します。
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("INVisualEntries:\n");
        buf.append("  ヘッダ: " + Hex.encode(getHeader()) + "\n");
        buf.append("  生年月日: " + getBirth() + "\n");
        buf.append("  性別: " + getSex() + "\n");
        buf.append("  有効期限: " + getExpire() + "\n");
        return buf.toString();
    }

    /** コマンドから取得した生データを返します。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /** フィールド変数のヘッダデータを返します。
     */
    public byte[] getHeader() {
        return header;
    }

    /** 生年月日を返します。
     */
    public String getBirth() {
        return birth;
    }

    /** 取得できている性別を取得します。
     */
    public String getSex() {
        return sex;
    }

    /** 性別を文字列で取得します。
     */
    public String getSexString() {
        // Requires that tag 0x23 was parsed, since switching on a null String throws
        // NullPointerException. "1" maps to 男性, "2" to 女性, and anything else to 不明.
        switch(sex) {
        case "1":
            return "男性";
        case "2":
            return "女性";
        default:
            return "不明";
        }
    }

    /** 氏名データを返します。
     */
    public byte[] getName() {
        return name;
    }

    /** 住所データを返します。
     */
    public byte[] getAddr() {
        return addr;
    }

    /** JPEG2000形式の券面画像を返す。
     */
    public byte[] getPhoto() {
        return photo;
    }

    /**
     * 券面画像をAndroidのBitmapに変換して取得します。
     */
    public Bitmap getPhotoBitmap() throws IOException {
        // JJ2000Decoder turns the JPEG2000 bytes into data blocks, BitmapARGB converts them to a
        // pixel array with width and height, and createBitmap builds an ARGB_8888 Bitmap from that
        // array.
        DataBlkInt[] blks = JJ2000Decoder.decode(photo);
        BitmapARGB argb = new BitmapARGB(blks);
        return Bitmap.createBitmap(argb.getData(),
                                   argb.getWidth(), argb.getHeight(),
                                   Bitmap.Config.ARGB_8888);
    }

    /**
     * 券面画像をBitmapARGBに変換して取得します。
     *
     */

    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        // Performs the same decode as getPhotoBitmap but returns the ARGB pixels without creating
        // an Android Bitmap.
        DataBlkInt[] blks = JJ2000Decoder.decode(photo);
        return new BitmapARGB(blks);
   }

    /** 署名データを返します。
     */
    public byte[] getSignature() {
        return signature;
    }

    /** 有効期限を返します。
     */
    public String getExpire() {
        return expire;
    }

    /** 署名検証用のハッシュBを算出します。
     */
    protected byte[] getHashB() {
        // The offsets index the raw record, outer tag and length included, so they rely on a fixed
        // layout up to byte 310; the range is 285 bytes. Any failure returns null, which then
        // fails the comparison in verifySignature.
        try {
            // 26 ~ 310の範囲をハッシュ化します。
            byte[] target = Arrays.copyOfRange(encoded, 26, 311);
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(target);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /** 署名検証用のハッシュCを算出します。
     */
    protected byte[] getHashC() {
        // Each TLV counts as 5 header bytes plus its value, and the range starts right where hash
        // B's ends. For example, a 40-byte name and a 100-byte address give size 150, which covers
        // bytes 311 to 460. A null name or address throws inside the try, and the method returns
        // null.
        try {
            // 311から氏名と住所のTLVに対してハッシュを算出します。
            int size = 5 + name.length + 5 + addr.length;
            byte[] target = Arrays.copyOfRange(encoded, 311, 311 + size);
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(target);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /** 署名検証用のハッシュDを算出します。
     */
    protected byte[] getHashD() {
        // 316 is 311 plus the name TLV's header, so start is the first byte after the address TLV,
        // where hash C's range ends. For example, name 40 and address 100 give start 461, and a
        // 3000-byte photo then gives bytes 461 to 3465.
        try {
            // 住所の後に続く写真のTLVに対してハッシュを算出します。
            int start = 316 + name.length + 5 + addr.length;
            int size = 5 + photo.length;
            byte[] target = Arrays.copyOfRange(encoded, start, start  + size);
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(target);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /** 署名データを検証します。
     *
     */
    protected boolean verifySignature(INVisualCertificate cert)
        throws IOException {
        PublicKey certPubkey = cert.getPublicKey();
        try {
            // Decrypting with the public key under PKCS#1 v1.5 padding recovers the signed block,
            // so its fields can be compared one by one. A null key from getPublicKey makes init
            // throw, and that is reported as IOException.
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", BC);
            cipher.init(Cipher.DECRYPT_MODE, certPubkey);
            byte[] decripted = cipher.doFinal(getSignature());

            // 先頭はSHA-256のAlgorithmIdentifierと96バイトのOCTET STRINGを示す
            String prefix = Hex.encode(Arrays.copyOfRange(decripted, 0, 19));
            if (!prefix.equals("3071300D060960864801650304020105000460")) {
                throw new IOException("unexpected prefix: " + prefix);
            }
            // After the 19-byte prefix come three 32-byte SHA-256 digests at offsets 19, 51 and
            // 83, ending at byte 115.
            int pos = 19;

            // If the block is shorter, copyOfRange pads with zeros, so the comparison fails
            // instead of throwing.
            byte[] hashB = Arrays.copyOfRange(decripted, pos,
                                               pos + 32);
            // Returns at the first mismatch, so the later digests are not computed.
            if (!Arrays.equals(hashB, getHashB())) {
                return false;
            }
            pos = pos + 32;

            byte[] hashC = Arrays.copyOfRange(decripted, pos, pos + 32);
            if (!Arrays.equals(hashC, getHashC())) {
                return false;
            }
            pos = pos + 32;

            byte[] hashD = Arrays.copyOfRange(decripted, pos, pos + 32);
            if (!Arrays.equals(hashD, getHashD())) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // Provider, key and padding errors, and the prefix IOException above, are all rethrown
            // wrapped in IOException.
            throw new IOException(e);
        }
    }

    /**
     *  取得したTLV解析を行います。
     */
    private void decode() throws IOException {
        BERParser parser;
        BERObject wrap;
        BERObject obj;

        parser = new BERParser(encoded);
        wrap = parser.readObject();
        parser = new BERParser(wrap.getValue());

        // Children are read from the wrapper's value; unlisted tags are ignored, and a repeated
        // tag keeps its last value. The name, address and photo keep their raw bytes because their
        // lengths feed the hash ranges.
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            switch (tag) {
            case 0x21:  // Tag #21 ヘッダ
                header = obj.getValue();
                break;

            case 0x22:  // Tag #22 個人の生年月日
                birth = obj.getStringValue();
                break;

            case 0x23:  // Tag #23 個人の性別
                sex = obj.getStringValue();
                break;

            case 0x24:  // Tag #24 公開鍵
                pubkey = obj.getValue();
                break;

            case 0x25:  // Tag #25 氏名データ
                name = obj.getValue();
                break;

            case 0x26:  // Tag #26 住所データ
                addr = obj.getValue();
                break;

            case 0x27:  // Tag #27 JPEG2000形式の券面画像
                photo = obj.getValue();
                break;

            case 0x28:  // Tag #28 署名データ
                signature = obj.getValue();
                break;

            case 0x29:  // Tag #29 有効期限
                expire = obj.getStringValue();
                break;

            case 0x2a:  // Tag #2A
                code = obj.getValue();
                break;

            default:

            }
        }
    }
}
