package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.rc.RCCardType;

/**
 * 在留カード等の種類 (第2世代)。
 *
 * <p>
 * 解析と名称("05"～"08")は {@link RCCardType} と同じ。
 * </p>
 */
public class RC2CardType extends RCCardType {

	/**
	 * 在留カード等の種類を読み込む。
	 *
	 * @param encoded バイナリ表現
	 * @throws IOException 読み取りに失敗した場合
	 */
	public RC2CardType(final byte[] encoded) throws IOException {
		super(encoded);
	}
}
