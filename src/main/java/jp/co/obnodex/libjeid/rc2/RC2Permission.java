/*
 * Parses a series of BER objects from the encoded bytes and keeps the ASCII text of tags 0x15,
 * 0x16 and 0x17 as the comprehensive permission, its limit and the individual permission. The
 * constructor does all decoding once, so the getters only return the stored strings. Any tag that
 * is absent leaves its field null, and the name methods turn known codes into Japanese
 * descriptions.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * RC2 のパーミッション情報である。
 */
public class RC2Permission {

	/** 包括パーミッションのタグ番号。 */
	private static final int TAG_COMPREHENSIVE = 0x15;

	/** 包括パーミッション上限のタグ番号。 */
	private static final int TAG_COMPREHENSIVE_LIMIT = 0x16;

	/** 個別パーミッションのタグ番号。 */
	private static final int TAG_INDIVIDUAL = 0x17;
	
	/**
	 * エンコードされた値。
	 */
	private byte[] encoded;

	/**
	 * 包括パーミッションの値。
	 */
	private String comprehensive;

	/**
	 * 包括パーミッション上限の値。
	 */
	private String comprehensiveLimit;

	/**
	 * 個別パーミッションの値。
	 */
	private String individual;

	/**
	 * エンコードされた値からパーミッション情報を生成する。
	 *
	 * @param encoded エンコードされた値
	 * @throws IOException エンコードされた値の読み取りに失敗した場合。
	 */
	public RC2Permission(final byte[] encoded) throws IOException {
		this.encoded = encoded;
		// Decoding runs inside the constructor, so a parse IOException stops construction and no
		// getter ever parses.
		decode();
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("RC2Permission:\n");
		buf.append("  Comprehensive: " + comprehensive + "\n");
		buf.append("  ComprehensiveLimit: " + comprehensiveLimit + "\n");
		buf.append("  Individual: " + individual + "\n");
		return buf.toString();
	}

	/**
	 * エンコードされた値を返す。
	 *
	 * @return エンコードされた値
	 */
	public byte[] getEncoded() {
		// Returns the same array that was given to the constructor; no copy is made here.
		return encoded;
	}

	/**
	 * 包括パーミッションの値を返す。
	 *
	 * <ul>
	 * <li>0: 無し</li>
	 * <li>1: 許可(週28時間以内・風俗営業不可)</li>
	 * <li>2: 許可(週28時間以内・教育等の活動)</li>
	 * </ul>
	 *
	 * @return パーミッションの値
	 */
	public String getComprehensive() {
		return comprehensive;
	}

	/**
	 * 包括パーミッション上限の値を返す。
	 *
	 * @return パーミッション上限の値
	 */
	public String getComprehensiveLimit() {
		return comprehensiveLimit;
	}

	/**
	 * 個別パーミッションの値を返す。
	 *
	 * <ul>
	 * <li>0: 無し</li>
	 * <li>1: 有り</li>
	 * </ul>
	 *
	 * @return パーミッションの値
	 */
	public String getIndividual() {
		return individual;
	}

	/**
	 * 包括パーミッションの日本語の説明を返す。
	 *
	 * @return 説明文
	 */
	public String getComprehensiveName() {
		// The field is null when its tag was absent or its bytes were not valid ASCII; the guard
		// is needed because a switch on a null String throws NullPointerException.
		if (comprehensive == null) {
			return null;
		}
		switch (comprehensive) {
		case "0": return "無し";
		case "1": return "許可(週28時間以内・風俗営業不可)";
		case "2": return "許可(週28時間以内・教育等の活動)";
		// An unknown code such as "3" gives null rather than an exception.
		default: return null;
		}
	}

	/**
	 * 個別パーミッションの日本語の説明を返す。
	 *
	 * @return 説明文
	 */
	public String getIndividualName() {
		if (individual == null) {
			return null;
		}
		switch (individual) {
		case "0": return "無し";
		case "1": return "有り";
		default: return null;
		}
	}

	private void decode() throws IOException {
		BERParser parser = new BERParser(encoded);
		BERObject obj;
		while ((obj = parser.readObject()) != null) {
			// text drops trailing zero bytes and then decodes strict ASCII, so bytes 31 00 00 give
			// "1"; a byte above 0x7F gives null.
			String s = RC2Util.text(obj.getValue());
			// When a tag appears more than once, the last occurrence wins, and a null from text
			// overwrites an earlier value. Tags not listed are skipped.
			switch (obj.getTag()) {
			case TAG_COMPREHENSIVE:
				comprehensive = s;
				break;
			case TAG_COMPREHENSIVE_LIMIT:
				comprehensiveLimit = s;
				break;
			case TAG_INDIVIDUAL:
				individual = s;
				break;
			default:
				break;
			}
		}
	}
}
