package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 基本4情報 (カード記録番号)。DF1 EF'0001' の在留カード等番号を保持する。
 */
public class RC2CardNumber {

	/** バイナリ表現。 */
	private byte[] encoded;

	/** 在留カード等番号 (12 文字) */
	private String number;

	/**
	 * カード記録番号を読み込む。
	 *
	 * @param encoded バイナリ表現
	 * @throws IOException 読み取りに失敗した場合
	 */
	public RC2CardNumber(final byte[] encoded) throws IOException {
		this.encoded = encoded;
		decode();
	}

	@Override
	public String toString() {
		return "RC2CardNumber:\n  Number: " + number + "\n";
	}

	/**
	 * バイナリ表現を返す。
	 *
	 * @return バイナリ表現
	 */
	public byte[] getEncoded() {
		return encoded;
	}

	/**
	 * 在留カード等番号を返す。
	 *
	 * @return 在留カード等番号。US-ASCII でない場合は null
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * The file holds one TLV (14 bytes for a 12-character number); like the card type, only the
	 * first object is read, its trailing zero padding dropped. An empty file throws.
	 */
	private void decode() throws IOException {
		BERParser parser = new BERParser(encoded);
		BERObject obj = parser.readObject();
		if (obj == null) {
			throw new IOException("file is empty");
		}
		this.number = RC2Util.text(obj.getValue());
	}
}
