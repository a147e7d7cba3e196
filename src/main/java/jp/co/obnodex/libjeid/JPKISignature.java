/*
 * Hashes the data fed through update and signs the result with one of JPKIAP's keys. The signature
 * name chosen at construction fixes the digest algorithm. sign wraps the digest in an encoded
 * DigestInfo, verifies the PIN for the key type and passes the DigestInfo to the matching JPKIAP
 * method.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * 公的個人認証で行う署名.
 */
public class JPKISignature {
	private JPKIAP ap;
	/** 署名アルゴリズム */
	private String signAlgo;
	/** ダイジェストアルゴリズム */
	private String mdAlgo;
	/** ダイジェスト計算オブジェクト */
	private MessageDigest md;
	/** ダイジェスト計算結果 */
	private byte[] digest;
	/** DigestInfo */
	private byte[] digestInfo;
	/** タイプ */
	private int type;

	/* 署名アルゴリズムとメッセージダイジェストアルゴリズムの対応 */
	private static Map<String, String> algoMap = new HashMap<>();

	static {
		// The constructor accepts only these four names; any other name, including a differently
		// cased one, fails the lookup.
		algoMap.put("SHA1withRSA", "SHA-1");
		algoMap.put("SHA256withRSA", "SHA-256");
		algoMap.put("SHA384withRSA", "SHA-384");
		algoMap.put("SHA512withRSA", "SHA-512");
	}

	/**
	 * コンストラクタ.
	 *
	 * @param ap APオブジェクト
	 * @param type TYPE_AUTHまたはTYPE_SIGN
	 * @param signAlgo 署名アルゴリズム
	 * @throws NoSuchAlgorithmException サポートされていない署名アルゴリズムを指定した場合
	 */
	public JPKISignature(final JPKIAP ap, final int type, final String signAlgo)
		throws NoSuchAlgorithmException {
		this.ap = ap;
		this.type = type;
		this.signAlgo = signAlgo;
		mdAlgo = algoMap.get(signAlgo);
		if (mdAlgo == null) {
			throw new NoSuchAlgorithmException("unsupported signature algorithm: " + signAlgo);
		}
		// The digest starts empty, so sign hashes everything passed to update since construction.
		md = MessageDigest.getInstance(mdAlgo);
	}

	/**
	 * 内部のMessageDigestを更新する.
	 *
	 * @param data 署名対象
	 */
	public void update(final byte[] data) {
		md.update(data);
	}

	/**
	 * 署名する.
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws NoSuchAlgorithmException サポートしていない暗号アルゴリズムの場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public byte[] sign(final String pin)
		throws IOException, NoSuchAlgorithmException, InvalidPinException {

		// MessageDigest.digest resets the hash, so the data is used up even if the PIN check or
		// the signing below fails. A retry needs update to be called again.
		digest = md.digest();
		digestInfo = makeDigestInfo(digest, mdAlgo);

		switch (type) {
		case JPKIAP.TYPE_AUTH:
			ap.verifyAuthPin(pin);
			return ap.signWithAuthKey(digestInfo);
		case JPKIAP.TYPE_SIGN:
			ap.verifySignPin(pin);
			return ap.signWithSignKey(digestInfo);
		// An unknown type reaches the IOException only after digest and digestInfo have been set.
		default:
			break;
		}
		throw new IOException("unknown type");
	}

	/**
	 * 内部のMessageDigest計算結果を返す.
	 *
	 * @return メッセージダイジェストの計算結果
	 */
	public byte[] getDigest() {
		// Null until sign has run.
		return digest;
	}

	/**
	 * DigestInfoを返す.
	 *
	 * @return DigestInfoのDER符号
	 */
	public byte[] getDigestInfo() {
		return digestInfo;
	}

	/**
	 * メッセージダイジェストからDigestInfoを作成する.
	 *
	 * @param hash ハッシュ値
	 * @param algo アルゴリズム
	 * @return DER符号化したDigestInfo
	 * @throws NoSuchAlgorithmException サポートしていないアルゴリズムを指定した場合
	 * @throws IOException DER符号化に失敗した場合
	 */
	public static byte[] makeDigestInfo(final byte[] hash, final String algo)
		throws IOException, NoSuchAlgorithmException {

		ASN1ObjectIdentifier oid;

		switch (algo) {
		case "SHA-1":
			oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");
			break;
		case "SHA-256":
			oid = NISTObjectIdentifiers.id_sha256;
			break;
		case "SHA-384":
			oid = NISTObjectIdentifiers.id_sha384;
			break;
		case "SHA-512":
			oid = NISTObjectIdentifiers.id_sha512;
			break;
		default:
			throw new NoSuchAlgorithmException("unknown algorithm: " + algo);
		}

		// The parameters are an explicit ASN.1 NULL. For SHA-256, the 32-byte hash is wrapped with
		// id_sha256 and encoded by getEncoded.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
		DigestInfo digestInfo = new DigestInfo(algId, hash);
		return digestInfo.getEncoded();
	}
}
