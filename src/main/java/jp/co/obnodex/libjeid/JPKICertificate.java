package jp.co.obnodex.libjeid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 公的個人認証の証明書.
 */
public class JPKICertificate {
	/**
	 * Bouncy Castle parses the certificate: its getSubjectAlternativeNames gives an otherName as
	 * the DER of the tagged GeneralName, the form JPKIAttributes.getInstance reads.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private X509Certificate cert;

	private JPKICertificate(final X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * DER 形式の証明書から生成する.
	 *
	 * @param der DER 形式の証明書
	 * @return 証明書
	 * @throws CertificateException 証明書のフォーマットに異常がある場合
	 */
	public static JPKICertificate getInstance(final byte[] der) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
		return new JPKICertificate(cert);
	}

	/**
	 * X.509 証明書を取得する.
	 *
	 * @return X.509 証明書
	 */
	public X509Certificate getX509Certificate() {
		return cert;
	}

	/**
	 * 証明書に格納された属性情報を取得する.
	 *
	 * @return 属性情報。subjectAltName 拡張が無い場合は null
	 * @throws IOException パースエラーが発生した場合
	 * @throws CertificateParsingException X.509の拡張領域のパースに失敗した場合
	 */
	public JPKIAttributes getAttributes() throws IOException, CertificateParsingException {
		return JPKIAttributes.getInstance(cert);
	}
}
