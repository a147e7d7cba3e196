package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.rc.RCCommonData;

/**
 * 共通データ (第2世代)。
 *
 * <p>
 * 解析は {@link RCCommonData} と同じ。
 * </p>
 */
public class RC2CommonData extends RCCommonData {

	/**
	 * 共通データを読み込む。
	 *
	 * @param encoded バイナリ表現
	 * @throws IOException 読み取りに失敗した場合
	 */
	public RC2CommonData(final byte[] encoded) throws IOException {
		super(encoded);
	}
}
