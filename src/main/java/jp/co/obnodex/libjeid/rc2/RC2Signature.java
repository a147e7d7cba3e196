/*
 * Decodes an ECDSA signature value (tag 0x1C) and a signer X.509 certificate (tag 0x1D) from BER
 * objects, then checks them in two separate steps. verifySignature hashes the given data with
 * SHA-256 and checks the raw r‖s value against the certificate's EC public key. verifyCertificate
 * checks the certificate's validity period, then looks among the RC2 trust anchors for one whose
 * subject equals the issuer, which is a valid CA on the same date, and whose key verifies the
 * certificate. Both methods read the fields the constructor decoded, and either field may be null.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import jp.co.obnodex.libjeid.TrustAnchors;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

/**
 * RC2 の署名情報である。
 *
 * <p>
 * 署名の値と、署名に使用された証明書を保持する。
 * </p>
 */
public class RC2Signature {

	/** 署名のタグ番号。 */
	private static final int TAG_CHECKCODE = 0x1C;

	/** 署名に使用される証明書のタグ番号。 */
	private static final int TAG_CERTIFICATE = 0x1D;

	/**
	 * エンコードされた値。
	 */
	private byte[] encoded;

	/**
	 * 署名の値。
	 */
	private byte[] checkcode;

	/**
	 * 署名に使用される証明書の値。
	 */
	private X509Certificate certificate;

	/**
	 * エンコードされた値から署名情報を生成する。
	 *
	 * @param encoded エンコードされた値
	 * @throws IOException エンコードされた値の読み取りに失敗した場合。
	 */
	public RC2Signature(final byte[] encoded) throws IOException {
		this.encoded = encoded;
		decode();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("RC2Signature:\n");
		// Guards against null because decode leaves checkcode null when its tag is missing or
		// empty.
		buf.append("  checkcode: " + (checkcode != null ? Hex.encode(checkcode) : "null" ) + "\n");
		buf.append("  certificate: " + (certificate != null ? certificate.getSubjectX500Principal() : "null" ) + "\n");
		return buf.toString();
	}

	/**
	 * エンコードされた値を返す。
	 *
	 * @return エンコードされた値
	 */
	public byte[] getEncoded() {
		return encoded;
	}

	/**
	 * 署名の値を返す。
	 *
	 * @return 署名の値
	 */
	public byte[] getCheckcode() {
		return checkcode;
	}

	/**
	 * 署名に使用される証明書の値を返す。
	 *
	 * @return 署名に使用される証明書の値
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * 与えられたデータに対する署名を検査する。
	 *
	 * @param signedData 署名対象データ
	 * @return 正しく署名されている場合はtrue,正しくない場合はfalse
	 * @throws IOException 署名や証明書が無い場合、または検証に失敗した場合
	 */
	boolean verifySignature(final byte[] signedData) throws IOException {
		if (certificate == null) {
			throw new IOException("certificate data not found");
		}
		if (checkcode == null) {
			throw new IOException("checkcode data not found");
		}
		try {
			// The certificate is re-parsed with Bouncy Castle to get its SubjectPublicKeyInfo; a
			// key that is not EC makes the cast throw, and that exception is wrapped below.
			SubjectPublicKeyInfo spki = Certificate.getInstance(certificate.getEncoded()).getSubjectPublicKeyInfo();
			ECPublicKeyParameters pubKey = (ECPublicKeyParameters) PublicKeyFactory.createKey(spki);

			// The signature is r and s joined as raw bytes, not DER. For 64 bytes, r is bytes 0–31
			// and s is bytes 32–63. With an odd length, s gets the extra byte.
			int len = checkcode.length / 2; // r と s で同じ長さ
			// A signum of 1 reads the bytes as unsigned, so a set high bit does not make r or s
			// negative.
			BigInteger r = new BigInteger(1, Arrays.copyOfRange(checkcode, 0, len));
			BigInteger s = new BigInteger(1, Arrays.copyOfRange(checkcode, len, checkcode.length));

			// SHA-256 is used whatever the key's curve.
			SHA256Digest digest = new SHA256Digest();
			digest.update(signedData, 0, signedData.length);
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);

			ECDSASigner signer = new ECDSASigner();
			signer.init(false, pubKey);
			return signer.verifySignature(hash, r, s);
		} catch (Exception e) {
			// Any failure, runtime ones included, becomes an IOException. A caller therefore sees
			// false only when the signature really does not match.
			throw new IOException(e);
		}
	}

	/**
	 * 署名に使われている証明書の正当性を確認する。
	 *
	 * <p>
	 * 署名に使われている証明書が有効期間内であり、
	 * 信頼点のCA証明書により署名されていることを確認する。
	 * </p>
	 *
	 * @param param 証明書の検証に使用する情報
	 * @return 正当な証明書の場合はtrue,そうでない場合はfalse
	 */
	public boolean verifyCertificate(final ValidationParameters param) {
		try {
			// A null certificate or param throws here, and the catch below turns that into false.
			Certificate card = Certificate.getInstance(certificate.getEncoded());

			Date date = param.getDate();
			// The bounds are inclusive: a date equal to the start or end date passes.
			if (date.before(card.getStartDate().getDate()) ||
			    date.after(card.getEndDate().getDate())) {
				return false;
			}
			for (TrustAnchor anchor : TrustAnchors.getRC2Certificates()) {
				Certificate ca = Certificate.getInstance(anchor.getTrustedCert().getEncoded());
				// Matching the issuer name against the anchor subject is a cheap filter before any
				// cryptography; every anchor with a matching subject is tried in turn.
				if (!card.getIssuer().equals(ca.getSubject())) {
					continue;
				}
				if (!isValidCA(ca, date)) {
					continue;
				}

				// The digest follows the certificate's own signature algorithm OID. An unsupported
				// OID throws, which exits the whole loop through the catch and returns false.
				DSADigestSigner signer = new DSADigestSigner(new ECDSASigner(),
										digestFor(card.getSignatureAlgorithm().getAlgorithm()));
				signer.init(false, PublicKeyFactory.createKey(ca.getSubjectPublicKeyInfo()));
				// The issuer's signature covers the DER encoding of the TBSCertificate, so that
				// encoding is what gets hashed.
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

	/**
	 * A CA passes only when the date lies within its validity, it has extensions, and
	 * BasicConstraints marks it as a CA. KeyUsage may be absent, but if present it must include
	 * keyCertSign.
	 */
	private static boolean isValidCA(final Certificate ca, final Date date) {
		if (date.before(ca.getStartDate().getDate()) ||
		    date.after(ca.getEndDate().getDate())) {
			return false;
		}
		Extensions exts = ca.getTBSCertificate().getExtensions();
		if (exts == null) {
			return false;
		}
		BasicConstraints bc = BasicConstraints.fromExtensions(exts);
		if (bc == null || !bc.isCA()) {
			return false;
		}
		KeyUsage ku = KeyUsage.fromExtensions(exts);
		return (ku == null || ku.hasUsages(KeyUsage.keyCertSign));
	}

	private static Digest digestFor(final ASN1ObjectIdentifier sigAlg) throws IOException {
		// Only the three ECDSA OIDs are accepted, so a certificate signed with RSA always falls to
		// the exception.
		switch (sigAlg.getId()) {
		case "1.2.840.10045.4.3.2": return new SHA256Digest(); // sha256
		case "1.2.840.10045.4.3.3": return new SHA384Digest(); // sha384
		case "1.2.840.10045.4.3.4": return new SHA512Digest(); // sha512
		default: throw new IOException("unsupported signature algorithm: " + sigAlg.getId());
		}
	}

	private void decode() throws IOException {
		BERParser parser = new BERParser(encoded);
		BERObject obj;
		while ((obj = parser.readObject()) != null) {
			int tag = obj.getTag();
			switch (tag) {
			case TAG_CHECKCODE:
				checkcode = obj.getValue();
				// An empty value counts as absent, so verifySignature reports that the checkcode
				// is missing.
				if (checkcode.length == 0) {
					checkcode = null;
				}
				break;
			case TAG_CERTIFICATE:
				byte[] der = obj.getValue();
				// A DER certificate starts with the SEQUENCE tag 0x30, so a first byte of 0x00, or
				// no bytes at all, is taken as no certificate.
				if (der.length == 0 || der[0] == 0x00) {
					certificate = null;
					break;
				}
				try {
					CertificateFactory cf = new CertificateFactory();
					// The Bouncy Castle factory class is created directly rather than looked up
					// through a JCA provider.
					certificate = (X509Certificate)cf.engineGenerateCertificate(new ByteArrayInputStream(der));
				} catch (Exception e) {
					// A parse error is swallowed and leaves the certificate null. verifySignature
					// then throws "certificate data not found" and verifyCertificate returns
					// false.
					certificate = null;
				}
				break;
			default:
				break;
			}
		}
	}
}
