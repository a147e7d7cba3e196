/*
 * Holds personal attributes taken from the subject alternative names of an X.509 certificate and
 * formats some of them for display. getInstance walks the otherName entries, matches each one by
 * OID and fills the fields, and the getters return those fields unchanged. The AltString methods
 * pair each text field with its flag string position by position.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * 利用者証明書に格納された属性情報.
 */
public class JPKIAttributes {
	/** 氏名 */
	private String name;
	/** 氏名(代替文字) */
	private String nameAlt;
	/** 性別 */
	private String sex;
	/** 生年月日 */
	private String birth;
	/** 住所 */
	private String addr;
	/** 住所(代替文字) */
	private String addrAlt;

	/**
	 * 氏名を取得する.
	 *
	 * @return 氏名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 氏名の代替文字情報を取得する.
	 *
	 * @return 氏名の代替文字情報
	 */
	public String getNameAlt() {
		return nameAlt;
	}

	/**
	 * 氏名の代替文字を一覧にした文字列を取得する.
	 *
	 * @return 氏名の代替文字の一覧
	 */
	public String getNameAltString() {
		// Each index i where nameAlt has '1' adds name's character at i inside 「」, joined by と.
		// For name 山田太郎 and nameAlt 0101 the result is 「田」と「郎」. nameAlt must not be longer than
		// name, or charAt throws StringIndexOutOfBoundsException.
		StringBuilder builder = new StringBuilder();

		// A missing string gives an empty result, the same as having no flagged positions.
		if (name == null) {
			return "";
		}
		if (nameAlt == null) {
			return "";
		}

		for (int i = 0; i < nameAlt.length(); i++) {
			if (nameAlt.charAt(i) == '1') {
				if (builder.length() == 0) {
					builder.append("「");
				} else {
					builder.append("と「");
				}
				builder.append(String.valueOf(name.charAt(i)));
				builder.append("」");
			}
		}
		return builder.toString();
	}

	/**
	 * 性別を取得する.
	 *
	 * @return 性別
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * 生年月日を取得する.
	 *
	 * @return 生年月日
	 */
	public String getBirth() {
		return birth;
	}

	/**
	 * 住所を取得する.
	 *
	 * @return 住所
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * 住所の代替文字情報を取得する.
	 *
	 * @return 住所の代替文字情報
	 */
	public String getAddrAlt() {
		return addrAlt;
	}

	/**
	 * 住所の代替文字を一覧にした文字列を取得する.
	 *
	 * @return 住所の代替文字の一覧
	 */
	public String getAddrAltString() {
		StringBuilder builder = new StringBuilder();

		if (addr == null) {
			return "";
		}
		if (addrAlt == null) {
			return "";
		}

		// Same position rule as getNameAltString, applied to addr and addrAlt.
		for (int i = 0; i < addrAlt.length(); i++) {
			if (addrAlt.charAt(i) == '1') {
				if (builder.length() == 0) {
					builder.append("「");
				} else {
					builder.append("と「");
				}
				builder.append(String.valueOf(addr.charAt(i)));
				builder.append("」");
			}
		}
		return builder.toString();
	}

	/**
	 * 性別を文字に変換する.
	 *
	 * @return 性別(文字)
	 */
	public String getSexString() {
		// A null sex makes this switch throw NullPointerException. Codes 0 and 3 and any unlisted
		// value all map to 不明.
		switch (sex) {
		case "1":
			return "男性";
		case "2":
			return "女性";
		case "3":
			return "不明";
		case "9":
			return "適用不能";
		case "0":
		default:
			return "不明";
		}
	}

	/**
	 * X.509の拡張領域から属性情報を取得する.
	 *
	 * @param cert JPKI証明書
	 * @return 属性情報
	 * @throws IOException パースエラーが発生した場合
	 * @throws CertificateParsingException X.509の拡張領域のパースに失敗した場合
	 */
	protected static JPKIAttributes getInstance(
			final X509Certificate cert)
		throws IOException, CertificateParsingException {
		// Returns null, not an empty object, when the certificate has no subject alternative
		// names.
		Collection<List<?>> sans = cert.getSubjectAlternativeNames();
		if (sans == null) {
			return null;
		}

		JPKIAttributes attrs = new JPKIAttributes();

		for (List san : sans) {
			// Only type 0 (otherName) entries are parsed; other name types are skipped.
			Integer type = (Integer)san.get(0);
			switch (type) {
			case 0: /* otherName */
				byte[] buf = (byte[])san.get(1);
				// The otherName bytes decode to an implicitly tagged sequence of an OID and a
				// tagged value. The first element of the value's inner sequence is stored in its
				// string form, and any other shape fails a cast with ClassCastException.
				ASN1TaggedObject obj = (ASN1TaggedObject)ASN1Primitive.fromByteArray(buf);
				ASN1Sequence seq = ASN1Sequence.getInstance(obj, false);
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)seq.getObjectAt(0);
				ASN1TaggedObject value = (ASN1TaggedObject)seq.getObjectAt(1);
				ASN1Sequence sequence = ASN1Sequence.getInstance(value, false);
				ASN1Object result = (ASN1Object)sequence.getObjectAt(0);

				// Unknown OIDs are ignored, a repeated OID overwrites the earlier value, and a
				// field whose OID is absent stays null.
				switch (oid.toString()) {
				case "1.2.392.200149.8.5.5.1":
					attrs.name = result.toString();
					break;
				case "1.2.392.200149.8.5.5.2":
					attrs.nameAlt = result.toString();
					break;
				case "1.2.392.200149.8.5.5.3":
					attrs.sex = result.toString();
					break;
				case "1.2.392.200149.8.5.5.4":
					attrs.birth = result.toString();
					break;
				case "1.2.392.200149.8.5.5.5":
					attrs.addr = result.toString();
					break;
				case "1.2.392.200149.8.5.5.6":
					attrs.addrAlt = result.toString();
					break;
				default:
					break;
				}
				break;
			}
		}

		return attrs;
	}
}
