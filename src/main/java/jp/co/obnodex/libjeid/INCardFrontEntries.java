package jp.co.obnodex.libjeid;

import java.io.IOException;

import jp.co.obnodex.libjeid.in.INVisualEntries;

/**
 * マイナンバーカードの券面事項です。
 *
 * <p>The same file and parse as {@link INVisualEntries}.</p>
 */
public class INCardFrontEntries extends INVisualEntries {

	/**
	 * 券面事項のインスタンスを作成します。
	 *
	 * @param encoded 券面事項のデータ
	 * @throws IOException 解析に失敗した
	 */
	public INCardFrontEntries(byte[] encoded) throws IOException {
		super(encoded);
	}
}
