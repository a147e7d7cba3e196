/*
 * Decodes a sequence of tagged objects read by DriverLicenseParser and reports whether a PIN is
 * set, taken from bit 0 of the first value byte of tag 0x05. The flag starts as true, so input
 * without that tag, or with an empty value for it, reports a PIN as set. If the tag occurs more
 * than once, the last one wins.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * DL アプレット・フィジカルファイルの暗証番号設定を抽象化します。
 */
public class DLPinSetting {
	private byte[] encoded;

	private boolean isPinSet;

	/**
	 * DLPinSetting が参照しているバイト列からインスタンスをデコードします。
	 *
	 * @param encoded バイト列
	 * @throws IOException バイト列の解析失敗時
	 */
	public DLPinSetting(byte[] encoded) throws IOException {
		this.encoded = encoded;
		this.isPinSet = true;
		decode();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DLPinSetting:\n");
		buf.append("  暗証番号(PIN)設定: " + isPinSet + "\n");
		return buf.toString();
	}

	protected byte[] getEncoded() {
		return encoded;
	}

	/**
	 * PIN が設定されているかどうかを判定します。
	 *
	 * @return PIN が設定されていれば true
	 */
	public boolean isPinSet() {
		return isPinSet;
	}

	private void decode() throws IOException {
		DriverLicenseParser parser = new DriverLicenseParser(encoded);
		DriverLicenseTagObject obj;

		while ((obj = parser.readObject()) != null) {
			int tag = obj.getTag();
			byte data[] = obj.getValue();

			switch (tag) {
			case 0x05: {
				// Example: first byte 0x02 has bit 0 clear, so isPinSet becomes false, while 0x03
				// keeps it true.
				if (data.length > 0 && ((data[0] & 0x01) == 0x00)) {
					this.isPinSet = false;
				} else {
					this.isPinSet = true;
				}
				break;
			}
			}
		}
	}
}
