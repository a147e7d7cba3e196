package jp.co.obnodex.libjeid;

import java.io.IOException;

import jp.co.obnodex.libjeid.in.INTextAttributes;

/**
 * マイナンバーカードの券面事項入力補助アプリの4情報です。
 *
 * <p>The same file and parse as {@link INTextAttributes}.</p>
 */
public class INCardInputHelperEntries extends INTextAttributes {

	/**
	 * 券面事項入力補助アプリの4情報のインスタンスを作成します。
	 *
	 * @param encoded 4情報のデータ
	 * @throws IOException 解析に失敗した
	 */
	public INCardInputHelperEntries(byte[] encoded) throws IOException {
		super(encoded);
	}
}
