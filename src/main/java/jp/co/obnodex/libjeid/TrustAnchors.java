package jp.co.obnodex.libjeid;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.obnodex.libjeid.util.Base64;

/**
 * Trust anchors for the residence card signature certificates. Each list holds Base64 DER CA
 * certificates, as rc/RCCA and dl/DLCA do; both start empty, so verifyCertificate gives false
 * until an anchor is added.
 */
public class TrustAnchors {
	/** 在留カード(第1世代)の CA 証明書 (Base64 DER) */
	protected static ArrayList<String> rcCerts = new ArrayList<String>() {
	};

	/** 在留カード(第2世代)の CA 証明書 (Base64 DER) */
	protected static ArrayList<String> rc2Certs = new ArrayList<String>() {
	};

	/**
	 * 在留カード(第1世代)の信頼点を返す。
	 *
	 * @return 信頼点
	 * @throws CertificateException 証明書を解析できない場合
	 */
	public static Set<TrustAnchor> getRCCertificates() throws CertificateException {
		return toAnchors(rcCerts);
	}

	/**
	 * 在留カード(第2世代)の信頼点を返す。
	 *
	 * @return 信頼点
	 * @throws CertificateException 証明書を解析できない場合
	 */
	public static Set<TrustAnchor> getRC2Certificates() throws CertificateException {
		return toAnchors(rc2Certs);
	}

	/**
	 * Parses every entry again on each call, in list order; one that does not parse fails the
	 * whole call.
	 */
	private static Set<TrustAnchor> toAnchors(final List<String> certs) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Set<TrustAnchor> anchors = new LinkedHashSet<TrustAnchor>();
		for (String cert : certs) {
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(
					new ByteArrayInputStream(Base64.decode(cert)));
			anchors.add(new TrustAnchor(x509, null));
		}
		return anchors;
	}
}
