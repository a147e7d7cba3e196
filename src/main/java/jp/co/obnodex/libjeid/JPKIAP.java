package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * 公的個人認証用アプリケーション
 */
public class JPKIAP {
	// CHECKSTYLE:OFF
	public static final int TYPE_AUTH = 1; // 利用者認証
	/**
	 * JPKISignature.sign picks the key from these values. Any other type makes it throw
	 * IOException.
	 */
	public static final int TYPE_SIGN = 2; // 署名
	// CHECKSTYLE:ON

	private JeidReader reader;

	public JPKIAP(final JeidReader reader) {
		this.reader = reader;
	}

	/**
	 * トークン情報を取得する
	 *
	 * @return トークン情報
	 */
	public String getTokenInfo() throws IOException {
		reader.selectEF("00 06");
		// Reads a fixed 32 bytes and decodes them with the platform default charset. trim drops
		// leading and trailing characters up to U+0020, such as space padding.
		byte[] res = reader.readBinary(32);
		return new String(res).trim();
	}

	/**
	 * 利用者証明用暗証番号の残り試行回数を取得する
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getAuthPin() throws IOException {
		reader.selectEF("00 18");
		return reader.getPin();
	}

	/**
	 * 利用者証明用暗証番号を検証する
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyAuthPin(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("00 18");
		reader.verify(pin);
	}

	/**
	 * 署名用パスワードの残り試行回数を取得する
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getSignPin() throws IOException {
		reader.selectEF("00 1B");
		return reader.getPin();
	}

	/**
	 * 署名用パスワードを検証する
	 *
	 * @param pin パスワード
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifySignPin(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("00 1B");
		// The sign password is uppercased before it is sent, so lowercase letters in the input
		// still match. Locale.US keeps i as I whatever the default locale is.
		reader.verify(pin.toUpperCase(Locale.US));
	}

	/**
	 * 利用者証明用証明書を取得する
	 *
	 * @return 利用者証明用証明書
	 * @throws IOException IOエラーが発生した場合
	 * @throws CertificateException 証明書のフォーマットに異常がある場合
	 */
	public JPKICertificate getAuthCert() throws IOException, CertificateException {
		reader.selectEF("00 0A");
		// The 7 bytes give the size of the DER certificate, and that many bytes are then read as
		// the certificate.
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		byte[] der = reader.readBinary(size);
		return JPKICertificate.getInstance(der);
	}

	/**
	 * 署名用証明書を取得する
	 *
	 * @return 署名用証明書
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 * @throws CertificateException 証明書のフォーマットに異常がある場合
	 */
	public JPKICertificate getSignCert() throws IOException, InvalidPinException, CertificateException {
		// This follows the same size-then-read sequence as getAuthCert, on a different EF.
		reader.selectEF("00 01");
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		byte[] der = reader.readBinary(size);
		return JPKICertificate.getInstance(der);
	}

	/**
	 * 利用者証明用CA証明書を取得する
	 *
	 * @return 利用者証明用CA証明書
	 * @throws IOException IOエラーが発生した場合
	 * @throws CertificateException 証明書のフォーマットに異常がある場合
	 */
	public JPKICertificate getAuthCACert() throws IOException, CertificateException {
		reader.selectEF("00 0B");
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		byte[] der = reader.readBinary(size);
		return JPKICertificate.getInstance(der);
	}

	/**
	 * 署名用CA証明書を取得する
	 *
	 * @return 署名用CA証明書
	 * @throws IOException IOエラーが発生した場合
	 * @throws CertificateException 証明書のフォーマットに異常がある場合
	 */
	public JPKICertificate getSignCACert() throws IOException, CertificateException {
		reader.selectEF("00 02");
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		byte[] der = reader.readBinary(size);
		ASN1StreamParser parser = new ASN1StreamParser(der);
		// The parsed Certificate is discarded. Only the parse step takes effect, before
		// JPKICertificate is built from the same bytes.
		Certificate.getInstance(parser.readObject());
		return JPKICertificate.getInstance(der);
	}

	/**
	 * 利用者証明用鍵の署名オブジェクトを取得する.
	 *
	 * @param algo 署名アルゴリズム
	 * @return 署名オブジェクト
	 * @throws NoSuchAlgorithmException サポートされていないアルゴリズムを指定した場合
	 * @throws UnsupportedOperationException 常に
	 */
	public JPKISignature getAuthSignature(final String algo) throws NoSuchAlgorithmException {

		throw new UnsupportedOperationException("Unsupported");
	}

	/**
	 * 署名用鍵の署名オブジェクトを取得する.
	 *
	 * @param algo 署名アルゴリズム
	 * @return 署名オブジェクト
	 * @throws NoSuchAlgorithmException サポートされていないアルゴリズムを指定した場合
	 * @throws UnsupportedOperationException 常に
	 */
	public JPKISignature getSignSignature(final String algo) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("Unsupported");
	}

	/* DigestInfoを認証用鍵で署名 */
	protected byte[] signWithAuthKey(final byte[] input) throws IOException, InvalidPinException {
		// JPKISignature.sign calls this right after verifyAuthPin, passing an encoded DigestInfo
		// rather than raw data.
		throw new UnsupportedOperationException("Unsupported");
	}

	/* DigestInfoを署名用鍵で署名 */
	protected byte[] signWithSignKey(final byte[] input) throws IOException {
		// JPKISignature.sign calls this right after verifySignPin, passing an encoded DigestInfo.
		throw new UnsupportedOperationException("Unsupported");
	}
}
