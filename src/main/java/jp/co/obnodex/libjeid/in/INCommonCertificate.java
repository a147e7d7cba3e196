/*
 * Parses a card certificate record and checks it against a known issuer key. The constructor
 * stores the bytes, and decode walks the TLV children of the outer object: it splits tag 0x4E into
 * AKI, SKI and public key, and takes tag 0x37 as the signature. validate looks up the issuer key
 * by the hex of the AKI in the static pubkeys table, which subclass constructors assign after this
 * constructor returns. It then verifies SHA256withRSA over AKI, SKI and key. getPublicKey turns
 * the embedded key into an RSA PublicKey for checking other signatures.
 */
package jp.co.obnodex.libjeid.in;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * INマイナンバーカードの署名用証明書(券面・テキスト共通)のクラスが継承するベースクラスです。
 *
 * 公開鍵はセットされているデータをASN1を利用して生成します。
 *
 * 以下の派生クラスで利用されます。
 * @see INVisualCertificate 券面用
 * @see INTextCertificate テキスト用
 */
abstract class INCommonCertificate {
    static {
        // Registers Bouncy Castle if it is absent, because the KeyFactory and Signature lookups
        // below ask for the provider by the name "BC" and would otherwise throw
        // NoSuchProviderException.
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Maps a hex-encoded AKI to the issuer's Base64 DER public key. It is static and shared by
     * both subclasses, so validate uses whichever table a subclass constructor assigned last.
     * decode runs before the subclass assigns it.
     */
    static HashMap<String, String> pubkeys;

    private byte[] encoded;
    private byte[] aki;  // Authority Key Identifier
    private byte[] ski;  // Subject Key Identifier
    private byte[] pubkey;
    private byte[] signature;

    /**
     * 構築します。
     *
     * <p>検証時には{@link #pubkeys}が定義されていること。
     *
     * @param encoded 証明書のデータ
     * @throws IOException 取得失敗時
     */
    public INCommonCertificate(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /** 内部データを利用しテキスト表記し取得します。
     */
    @Override
    public String toString() {
        // Fields that decode did not fill stay null and are left out; the heading is the same for
        // both subclasses.
        StringBuffer buf = new StringBuffer();
        buf.append("INTextSignatureCertificate:\n");
        if (aki != null) {
            buf.append("  証明者鍵ID: " + Hex.encode(aki) + "\n");
        }
        if (ski != null) {
            buf.append("  被証明者鍵ID: " + Hex.encode(ski) + "\n");
        }
        if (pubkey != null) {
            buf.append("  公開鍵: " + Hex.encode(pubkey) + "\n");
        }
        if (signature != null) {
            buf.append("  署名データ: " + Hex.encode(signature) + "\n");
        }
        return buf.toString();
    }

    /** コンストラクタの引数を返します。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /** 解析で得られたAKIを取得します。
     */
    public byte[] getAuthorityKeyIdentifier() {
        return aki;
    }

    /** 解析で得られたSKIを取得します。
     */
    public byte[] getSubjectKeyIdentifier() {
        return ski;
    }

    /** 解析で得られた公開鍵を取得します。
     */
    protected PublicKey getPublicKey() {
        // Any parse or provider failure yields null, so callers get null rather than an exception.
        try {
            // ラップしているクラスはないので自力でデコードする必要あり
            // 内部は以下のような並び
            //   タグ付き整数: exp
            //   タグ付き整数: N
            ASN1InputStream is = new ASN1InputStream(pubkey);
            ASN1TaggedObject obj = (ASN1TaggedObject)is.readObject();
            // Passing false reads the tagged object as implicitly tagged, so its contents are
            // decoded directly as an INTEGER.
            ASN1Integer exp = ASN1Integer.getInstance(obj, false);

            obj = (ASN1TaggedObject)is.readObject();
            ASN1Integer n = ASN1Integer.getInstance(obj, false);

            // getPositiveValue reads the modulus as unsigned, so a leading high bit does not make
            // it negative.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(n.getPositiveValue(),
                                                         exp.getValue());
            KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            return kf.generatePublic(spec);
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NoSuchProviderException e) {
            return null;
        } catch (InvalidKeySpecException e) {
            return null;
        }
    }

    /** 解析で得られた署名を取得します。
     */
    protected byte[] getSignature() {
        return signature;
    }

    /** 自身の証明書の正当性を検証します。
     *
     * AKIに対応した公開鍵を利用しての検証になります。
     *
     * @return 成功時はtrue
     * @throws IOException 検証失敗時
     */
    protected boolean validate() throws IOException {
        // 証明者の公開鍵を取得します
        String pubkeyPem = pubkeys.get(Hex.encode(aki));
        if (pubkeyPem == null) {
            // 未対応のAKIが指定されました
            return false;
        }

        // The table value is Base64 of an X.509 SubjectPublicKeyInfo, the form X509EncodedKeySpec
        // expects.
        byte[] pubkeyDer = Base64.decode(pubkeyPem);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkeyDer);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            PublicKey issuerPubkey = kf.generatePublic(spec);

            Signature verifyer = Signature.getInstance("SHA256withRSA", "BC");
            verifyer.initVerify(issuerPubkey);
            // The signed message is AKI, SKI and key in this order, which are the same 297 bytes
            // that decode took from tag 0x4E. Changing the order of the updates changes the
            // digest, and verification fails.
            verifyer.update(aki);
            verifyer.update(ski);
            verifyer.update(this.pubkey);

            return verifyer.verify(getSignature());
        } catch (Exception e) {
            // Provider, key and signature-format errors are rethrown as IOException, whereas an
            // unknown AKI returns false above.
            throw new IOException(e);
        }
    }

    /** TLV形式のデータを解析し、内部変数にセットします。
     *
     * @throws IOException 解析エラー時
     */
    private void decode() throws IOException {
        BERParser parser;
        BERObject wrap;
        BERObject obj;

        parser = new BERParser(encoded);
        wrap = parser.readObject();
        // The first object is only a wrapper; its value is parsed again to reach the child TLVs,
        // and a later child with the same tag overwrites an earlier one.
        parser = new BERParser(wrap.getValue());
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            switch (tag) {
            case 0x4E:
                // AKI, SKI, 公開鍵を結合したデータが取得できる。
                //   AKI: 16バイト
                //   SKI: 16バイト
                //   公開鍵: 265バイト
                {
                    byte[] keyidKey = obj.getValue();
                    // 16 + 16 + 265 = 297. Requiring that exact length keeps the fixed split
                    // offsets below inside the array; for example, the key is bytes 32 to 296.
                    if (keyidKey.length != 297) {
                        throw new IOException("keyid and key is wrong length: "
                                              + keyidKey.length);
                    }
                    aki = Arrays.copyOfRange(keyidKey, 0, 16);
                    ski = Arrays.copyOfRange(keyidKey, 16, 32);
                    pubkey = Arrays.copyOfRange(keyidKey, 32, keyidKey.length);
                }
                break;
            case 0x37:
                // 署名データが取得できる。
                signature = obj.getValue();
                break;
            // Other tags are skipped, so any field without a matching tag stays null.
            default:
                break;
            }
        }
    }
}
