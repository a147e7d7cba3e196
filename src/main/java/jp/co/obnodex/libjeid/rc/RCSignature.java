/*
 * Holds a residence card's signature file and verifies it. The constructor scans the BER objects
 * for a check code and an X.509 certificate. Verification then runs in a fixed order: initVerify
 * builds an RSA verifier from that certificate, update appends the signed bytes, and
 * verifySignature checks the check code as the signature over everything appended.
 * verifyCertificate separately checks the certificate's validity dates and its CA signature
 * against the anchors from TrustAnchors, using Bouncy Castle's lightweight API. The verifier and
 * the concatenated data are state shared between these calls.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import jp.co.obnodex.libjeid.TrustAnchors;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

/**
 * 在留カードの署名を格納するクラス。
 */
public class RCSignature {

    /** バイナリ表現。 */
    private byte[] encoded;

    /** 検査用コード */
    private byte[] checkcode;

    /** 証明書。
     * null の場合もあり得る。
     */
    private X509Certificate certificate;

    /** 署名検証器。 */
    private Signature verifier;

    /** 検証対象となるデータの連結。 */
    private byte[] concatenatedData = new byte[0];

    /**
     * 在留カードの署名を読み込む。
     *
     * @param encoded 在留カードの署名のバイナリ表現。
     * @throws 入出力例外
     */
    public RCSignature(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("RCSignature:\n");
        if (checkcode != null) {
            buf.append("  checkcode: " + Hex.encode(checkcode) + "\n");
        } else {
            buf.append("  checkcode: null\n");
        }
        if (certificate != null) {
            buf.append("  certificate: "
                    + certificate.getSubjectX500Principal() + "\n");
        } else {
            buf.append("  certificate: null" + "\n");
        }
        return buf.toString();
    }

    /**
     * 在留カードの署名のバイナリ表現を返す。
     *
     * @return 在留カードの署名のバイナリ表現。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 検査用コードを返す。
     *
     * <p>
     * 検査用コードが格納されていない場合はnullを返す。
     * </p>
     *
     * @return 検査用コード
     */
    public byte[] getCheckcode() {
        return checkcode;
    }

    /**
     * 証明書を返す。
     *
     * <p>
     * 証明書が格納されていない場合はnullを返す。
     * </p>
     *
     * @return 証明書
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * 署名検証を初期化する。
     *
     * @throws 入出力例外
     */
    public void initVerify() throws IOException {
        // Must run before verifySignature, which otherwise fails on a null verifier. The key is
        // rebuilt from the certificate's SubjectPublicKeyInfo and used with SHA256withRSA. Data
        // added by an earlier verification is dropped.
        this.concatenatedData = new byte[0];
        try {
            // A new verifier is created on each call, so any state from an earlier verification is
            // discarded.
            this.verifier = Signature.getInstance("SHA256withRSA");
            X509Certificate cert = getCertificate();
            // When no certificate was decoded, this line throws NullPointerException, which lands
            // in the general catch below and selects the message.
            byte[] spki = Certificate.getInstance(cert.getEncoded()).getSubjectPublicKeyInfo().getEncoded();
            PublicKey pubkey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(spki));
            verifier.initVerify(pubkey);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported directly, without the certificate checks below.
            throw new IOException(e);
        } catch (Exception e) {
            /* 証明書が無く検査用コードが全てゼロの場合はテスト用カードと判断する。 */
            if (getCertificate() == null) {
                // Arrays.equals also requires exactly 256 bytes, so a null or differently sized
                // check code gets the second message.
                if (Arrays.equals(getCheckcode(), new byte[256])) {
                    throw new IOException("this card is probably for testing", e);
                } else {
                    throw new IOException("certificate is required for verification but not stored on the card", e);
                }
            }
            // This line is reached only when a certificate is present, so failures such as an
            // unusable key are wrapped as they are.
            throw new IOException(e);
        }
    }

    /**
     * 署名検証に使用するデータを追加する。
     *
     * <p>
     * データは追加された順に連結される。
     * </p>
     *
     * @param data 追加するデータ
     */
    public void update(byte[] data) {
        // Each call copies all bytes so far into a new array of the summed length, and data must
        // not be null. For example, appending 3 bytes and then 5 gives an 8-byte buffer in that
        // order.
        this.concatenatedData = ByteBuffer.allocate(concatenatedData.length + data.length)
                .put(concatenatedData)
                .put(data)
                .array();
    }

    /**
     * 格納された署名値を検証する。
     *
     * @return 署名検証の合否
     * @throws 入出力例外
     */
    public boolean verifySignature() throws IOException {
        try {
            // Signature.verify resets the verifier to its initialized state and concatenatedData
            // is kept, so calling this again checks the same bytes again.
            verifier.update(concatenatedData);
            return verifier.verify(getCheckcode());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * 格納された証明書のCA署名を検証する。
     *
     * <p>
     * Bouncy Castle ApiでX.509標準のパースと検証を行う。
     * </p>
     *
     * @param param ValidationParameters
     * @return CA署名検証の合否
     * @throws 入出力例外
     */
    public boolean verifyCertificate(
            ValidationParameters param) throws IOException {
        try {
            // The stored certificate is reparsed with Bouncy Castle; a null certificate throws
            // here and the catch below turns it into false.
            Certificate card = Certificate.getInstance(getCertificate().getEncoded());

            Date date = param.getDate();
            // A check date equal to either bound counts as valid, since only a date strictly
            // before or after the period fails.
            if (date.before(card.getStartDate().getDate())
                    || date.after(card.getEndDate().getDate())) {
                return false;
            }

            // Anchors whose subject differs from the card's issuer are skipped, and the first
            // anchor whose key verifies the signature returns true.
            for (TrustAnchor anchor : TrustAnchors.getRCCertificates()) {
                Certificate ca = Certificate.getInstance(anchor.getTrustedCert().getEncoded());
                if (!card.getIssuer().equals(ca.getSubject())) {
                    continue;
                }
                // The cast expects an RSA CA key. A ClassCastException, like any other exception
                // here, ends the whole search with false rather than moving on to the next anchor.
                RSAKeyParameters caKey = (RSAKeyParameters) PublicKeyFactory.createKey(ca.getSubjectPublicKeyInfo());
                // The digest follows the signature algorithm OID in the card certificate, so a
                // certificate signed with SHA-384 or SHA-512 is checked with the matching hash.
                RSADigestSigner signer = new RSADigestSigner(digestFor(card.getSignatureAlgorithm().getAlgorithm()));
                signer.init(false, caKey);
                // The signature covers the DER encoding of the TBSCertificate, not the whole
                // certificate.
                byte[] tbs = card.getTBSCertificate().getEncoded("DER");
                signer.update(tbs, 0, tbs.length);
                if (signer.verifySignature(card.getSignature().getOctets())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Digest digestFor(ASN1ObjectIdentifier sigAlg) throws IOException {
        // Only the three RSA SHA-2 OIDs below are accepted; any other OID throws, which
        // verifyCertificate turns into false.
        switch (sigAlg.getId()) {
        case "1.2.840.113549.1.1.11": // sha256WithRSAEncryption
            return new SHA256Digest();
        case "1.2.840.113549.1.1.12": // sha384WithRSAEncryption
            return new SHA384Digest();
        case "1.2.840.113549.1.1.13": // sha512WithRSAEncryption
            return new SHA512Digest();
        default:
            throw new IOException("unsupported signature algorithm: " + sigAlg.getId());
        }
    }

    /* 以下、内部実装 */

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        // Every object is read; a repeated tag overwrites the earlier value, and other tags are
        // skipped.
        while ((obj = parser.readObject()) != null) {
            switch (obj.getTag()) {
            case 0x1a:
                this.checkcode = obj.getValue();
                if (this.checkcode.length == 0) {
                    this.checkcode = null;
                }
                break;
            case 0x1b:
                byte[] der = obj.getValue();
                // An empty value, or one whose first byte is zero, is treated as no certificate:
                // the field stays null and parsing does not fail.
                if (der.length == 0 || der[0] == 0) {
                    this.certificate = null;
                    break;
                }
                ByteArrayInputStream is = new ByteArrayInputStream(der);
                try {
                    CertificateFactory cf = new CertificateFactory();
                    // Bouncy Castle's CertificateFactory is used directly, and any parse failure
                    // aborts construction as an IOException.
                    this.certificate = (X509Certificate)(cf.engineGenerateCertificate(is));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                break;
            default:
                break;
            }
        }
    }

}
