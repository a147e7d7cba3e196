/*
 * Decodes a signature block and checks a signature over data that the caller feeds in. The
 * constructor parses tags 0xB1, 0xB2, 0xB4, 0xB5 and 0xB6 into the signature, serial, issuer,
 * subject and subject key identifier. Verification runs in a fixed order. initVerify finds the
 * signer certificate in DLCA.certs by the subject key identifier and readies a SHA-256 digest and
 * an RSA decryptor. update then feeds the signed bytes, and verify compares the decrypted
 * signature with the digest. A Bouncy Castle provider is installed when the class loads.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 運転経歴証明書の署名データ
 */
public class DriverLicenseSignature {

    static {
        // Removing any provider registered as "BC" and then adding a fresh instance makes the "BC"
        // name used below resolve to this Bouncy Castle provider.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }
    private byte[] encoded;
    private byte[] signature;
    private byte[] serial;
    private String issuer;
    private String subject;
    private byte[] subjectKeyIdentifier;
    /**
     * md, pubkey, cipher and cert stay null until initVerify runs; update and verify depend on md
     * and cipher being set.
     */
    private MessageDigest md;
    private PublicKey pubkey;
    private Cipher cipher;
    private X509Certificate cert;

    public DriverLicenseSignature(final byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseSignature:\n");
        buf.append("  電子署名: " + Hex.encode(signature) + "\n");
        buf.append("  シリアル: " + Hex.encode(serial) + "\n");
        buf.append("  発行者名: " + this.issuer + "\n");
        buf.append("  主体者名: " + this.subject + "\n");
        buf.append("  主体者鍵識別子: "
                   + Hex.encode(this.subjectKeyIdentifier) + "\n");
        return buf.toString();
    }

    /**
     * 元データを表すbyte配列を返す.
     *
     * @return 元データを表すbyte配列
     */
    protected byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 電子署名を返す。
     *
     * @return 電子署名
     */
    public byte[] getSignature() {
        return this.signature;
    }

    /**
     * シリアルを返す。
     *
     * @return シリアル
     */
    public byte[] getSerial() {
        return this.serial;
    }

    /**
     * 発行者名を返す。
     *
     * @return 発行者名
     */
    public String getIssuer() {
        return this.issuer;
    }

    /**
     * 主体者名を返す。
     *
     * @return 主体者名
     */
    public String getSubject() {
        return this.subject;
    }


    /**
     * 主体者鍵識別子を返す。
     *
     * @return 主体者鍵識別子
     */
    public byte[] getSubjectKeyIdentifier() {
        return this.subjectKeyIdentifier;
    }

    private void decode() throws IOException {
        // No tag size is set here, so the parser's default applies, unlike the photo block's
        // two-byte tags.
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        DriverLicenseTagObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();
            switch(tag) {
            case 0xB1: // 電子署名
                this.signature = data;
                break;
            case 0xB2: // シリアル
                this.serial = data;
                break;
            case 0xB4: // 発行者
                // new String(byte[]) decodes with the platform default charset, as does the
                // subject below.
                this.issuer = new String(data);
                break;
            case 0xB5: // 主体者
                this.subject = new String(data);
                break;
            case 0xB6: // 主体者鍵識別子
                this.subjectKeyIdentifier = data;
                break;
            default:
            }
        }
    }

    /**
     * 検証器を初期化する。
     *
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IOException
     */
    public void initVerify() throws NoSuchAlgorithmException,
                                    CertificateException,
                                    NoSuchProviderException,
                                    InvalidKeyException,
                                    NoSuchPaddingException,
                                    IOException {
        // A new digest is made on each call, so calling initVerify again discards any data already
        // passed to update.
        this.md = MessageDigest.getInstance("SHA256", "BC");
        // The subject key identifier, turned to hex by Hex.encode with the separator argument
        // given, is the lookup key into DLCA.certs; the exception message uses the one-argument
        // form instead.
        String skiStr = Hex.encode(this.subjectKeyIdentifier, "");
        if (!DLCA.certs.containsKey(skiStr)) {
            throw new CertificateException
                ("No Such Certificate: "
                 + Hex.encode(this.subjectKeyIdentifier));
        }
        // Stored certificates are Base64 text; decoding gives the encoded X.509 bytes that the
        // factory parses.
        InputStream is = new ByteArrayInputStream
            (Base64.decode(DLCA.certs.get(skiStr)));
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        this.cert = (X509Certificate)cf.generateCertificate(is);
        this.pubkey = cert.getPublicKey();
        // Decrypting with the certificate's public key under PKCS#1 padding recovers the block the
        // signer produced with the private key.
        cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, this.pubkey);
    }

    /**
     * 検証用のデータを与える。
     *
     * @param data 検証用データ
     */
    public void update(byte[] data) {
        this.md.update(data);
    }

    /**
     * 運転経歴証明書を検証する。
     *
     * @return trueまたはfalse
     * @throws Exception 検証に失敗した場合
     */
    public boolean verify() throws Exception {
        // doFinal strips the padding and returns the recovered block, which must equal the SHA-256
        // digest byte for byte. A malformed signature makes doFinal throw instead of returning
        // false. md.digest() also resets the digest, so a second verify with no new update calls
        // compares against the digest of empty input.
        byte[] digest = cipher.doFinal(getSignature());
        return Arrays.equals(digest, md.digest());
    }

    /**
     * 検証に使用する証明書を取得する。
     * initVerify()を行う前はnullが返る。
     *
     * @see DriverLicenseSignature#verify()
     * @return 検証に使用する証明書を返す。
     */
    protected X509Certificate getVerifiedCertificate() {
        return this.cert;
    }
}
