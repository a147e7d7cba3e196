/*
 * Splits one entry's bytes into a DLDate, a DLString value and a psc string. All three are decoded
 * in the constructor, so bad input makes construction fail.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.Arrays;

/**
 * 追記の各項目を抽象化します。
 */
public class DriverLicenseChangedEntry {
	private byte[] encoded;

	private DLDate date;
	private DLString value;
	private String psc;

	/**
	 * コンストラクタです。DLString が外字を含む場合があるため、外字初期化用のインスタンスも渡します。
	 * @param encoded エンコード済みバイト列
	 * @param extChars 外字初期化用のインスタンス
	 * @throws IOException バイト列の解析失敗時
	 */
	public DriverLicenseChangedEntry(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException {
		this.encoded = encoded;

		// Byte 0 is skipped and the date (14 bytes) and psc (10 bytes) have fixed sizes. Example:
		// a 41-byte entry gives date bytes 1–14, value bytes 15–30 and psc bytes 31–40.
		if (encoded.length < 25) {
			throw new IOException("insufficient encoded length: " + encoded.length);
		}

		byte[] encodedDate = Arrays.copyOfRange(encoded, 1, 15);
		byte[] encodedValue = Arrays.copyOfRange(encoded, 15, encoded.length - 10);
		byte[] encodedPsc = Arrays.copyOfRange(encoded, encoded.length - 10, encoded.length);

		this.date = new DLDate(encodedDate);
		// Only the value gets extChars. The psc is turned straight into a string, so any external
		// character in it becomes a placeholder.
		this.value = new DLString(encodedValue, extChars);
		this.psc = new DLString(encodedPsc).toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(date.toString());
		buf.append("/");
		// An empty value is left out together with its separator, giving date/psc.
		if (!value.isEmpty()) {
			buf.append(value);
			buf.append("/");
		}
		buf.append(psc);
		return buf.toString();
	}

	protected byte[] getEncoded() {
		return encoded;
	}

	protected byte[] getEncodedString() {
		return Arrays.copyOfRange(encoded, 1, encoded.length);
	}

	/**
	 * 日付
	 * @return the date
	 */
	public DLDate getDate() {
		return date;
	}

	/**
	 * 従前の内容
	 * @return the value
	 */
	public DLString getValue() {
		return value;
	}

	/**
	 * 改変した公安委員会
	 * @return the psc
	 */
	public String getPsc() {
		return psc;
	}
}
