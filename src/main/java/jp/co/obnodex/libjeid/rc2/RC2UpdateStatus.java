/*
 * Reads the update status from the first BER object in the encoded bytes and stores its ASCII
 * text. getStatusName maps that text to "無し" or "申請中".
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 更新処理の状態である。
 */
public class RC2UpdateStatus {

	/** 状態のタグ番号。 */
	private static final int TAG_STATUS = 0x18;

	/**
	 * エンコードされた値。
	 */
	private byte[] encoded;

	/**
	 * 状態の値。
	 */
	private String status;

	/**
	 * エンコードされた値から更新処理の状態を生成する。
	 *
	 * @param encoded エンコードされた値
	 * @throws IOException エンコードされた値の読み取りに失敗した場合。
	 */
	public RC2UpdateStatus(final byte[] encoded) throws IOException {
		this.encoded = encoded;
		// Parsing happens once here, and a read failure propagates as an IOException from the
		// constructor.
		decode();
	}

	@Override
	public String toString() {
		return "RC2UpdateStatus:\n  Status: " + status + "\n";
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
	 * 状態の値を返す。
	 *
	 * <ul>
	 * <li>0: 無し</li>
	 * <li>1: 申請中</li>
	 * </ul>
	 *
	 * @return 状態の値
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 状態の日本語の説明を返す。
	 *
	 * @return 説明文
	 */
	public String getStatusName() {
		// The null check is needed because a switch on a null String would throw
		// NullPointerException.
		if (status == null) {
			return null;
		}
		switch (status) {
		case "0": return "無し";
		case "1": return "申請中";
		default: return null;
		}
	}

	private void decode() throws IOException {
		BERParser parser = new BERParser(encoded);
		// Only the first object is read and any later ones are ignored; with no object, status
		// stays null.
		BERObject obj = parser.readObject();
		if (obj == null) {
			return;
		}
		String s = RC2Util.text(obj.getValue());
		// Text that is empty after trimming trailing zeros (for example bytes 00 00) is stored as
		// null, the same as bytes that are not ASCII.
		status = (s == null || s.isEmpty()) ? null : s;
	}
}
