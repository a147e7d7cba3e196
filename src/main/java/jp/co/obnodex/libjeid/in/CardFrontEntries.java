package jp.co.obnodex.libjeid.in;

import java.io.IOException;

import jp.co.obnodex.libjeid.INCardFrontEntries;

/**
 * INマイナンバーカードの券面事項です。
 *
 */
public class CardFrontEntries extends INCardFrontEntries {

    /**
     * INマイナンバーカードの券面事項のインスタンスを作成します。
     *
     * @param encoded 券面事項のデータ。
     * @throws IOException 解析に失敗した
     */
    public CardFrontEntries(byte[] encoded) throws IOException {
        // Adds nothing of its own; parsing and any IOException come entirely from
        // INCardFrontEntries.
        super(encoded);
    }
}
