/*
 * Wraps the card's input-helper EF; the constructor only passes the raw bytes to the
 * INCardInputHelperEntries constructor, so parsing and any IOException come from there.
 */
package jp.co.obnodex.libjeid.in;

import java.io.IOException;

import jp.co.obnodex.libjeid.INCardInputHelperEntries;

/**
 * INマイナンバーカードの券面事項入力補助アプリEFです。
 *
 */
public class CardInputHelperEntries extends INCardInputHelperEntries {

    /**
     * INマイナンバーカードの券面事項入力補助アプリEFのインスタンスを作成します。
     *
     * @param encoded 券面事項入力補助アプリEFのデータ。
     * @throws IOException 解析に失敗した
     */
    public CardInputHelperEntries(byte[] encoded) throws IOException {
        super(encoded);
    }
}
