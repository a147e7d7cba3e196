package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 運転免許証の共通データ要素 (MF EF2F01) を抽象化します。
 */
public class DriverLicenseCommonData {
	private byte[] encoded;

	/** 仕様書バージョン番号 */
	private String specificationVersion;
	/** 交付年月日 (BCD, YYYYMMDD) */
	private String issueDate;
	/** 有効期間の末日 (BCD, YYYYMMDD) */
	private String expireDate;
	/** 製造業者識別子 */
	private String manufacturerId;
	/** 暗号関数識別子 */
	private String cryptoFunctionId;

	/**
	 * DriverLicenseCommonData が参照しているバイト列からインスタンスをデコードします。
	 *
	 * @param encoded バイト列
	 * @throws IOException バイト列の解析失敗時
	 */
	public DriverLicenseCommonData(byte[] encoded) throws IOException {
		this.encoded = encoded;
		decode();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DriverLicenseCommonData:\n");
		buf.append("  仕様書バージョン番号: " + specificationVersion + "\n");
		buf.append("  交付年月日: " + issueDate + "\n");
		buf.append("  有効期間の末日: " + expireDate + "\n");
		buf.append("  製造業者識別子: " + manufacturerId + "\n");
		buf.append("  暗号関数識別子: " + cryptoFunctionId + "\n");
		return buf.toString();
	}

	protected byte[] getEncoded() {
		return encoded;
	}

	/**
	 * Tag 0x45 holds the 3-byte ASCII specification version, then the issue date and the last
	 * day of validity as 4-byte BCD each; tag 0x46 holds the manufacturer and crypto function
	 * identifiers, one byte each. Shorter values leave the missing fields null; other tags are
	 * skipped.
	 */
	private void decode() throws IOException {
		DriverLicenseParser parser = new DriverLicenseParser(encoded);
		DriverLicenseTagObject obj;

		while ((obj = parser.readObject()) != null) {
			int tag = obj.getTag();
			byte data[] = obj.getValue();

			switch (tag) {
			case 0x45: {
				if (data.length >= 3) {
					this.specificationVersion = new String(data, 0, 3, "US-ASCII");
				}
				if (data.length >= 7) {
					this.issueDate = Hex.encode(Arrays.copyOfRange(data, 3, 7));
				}
				if (data.length >= 11) {
					this.expireDate = Hex.encode(Arrays.copyOfRange(data, 7, 11));
				}
				break;
			}
			case 0x46: {
				if (data.length >= 1) {
					this.manufacturerId = Hex.encode(Arrays.copyOfRange(data, 0, 1));
				}
				if (data.length >= 2) {
					this.cryptoFunctionId = Hex.encode(Arrays.copyOfRange(data, 1, 2));
				}
				break;
			}
			}
		}
	}
}
