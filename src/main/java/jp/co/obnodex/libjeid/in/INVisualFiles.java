package jp.co.obnodex.libjeid.in;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;

/**
 * INマイナンバーカードの券面事項確認領域です。
 *
 * <p>このクラスのインスタンスを通じて、INマイナンバーカードの券面APのファイルシステムにアクセスできます。</p>
 *
 */
public class INVisualFiles extends CardFiles {

    /** {@link #dump}をオーバーライドします。
     */
    @Override
    public byte[] dump() throws IOException {
        return super.dump();
    }

    /**
     * 保存されたINマイナンバーカードの券面ファイルシステムを復元します。
     *
     * @param buf INマイナンバーカードのファイルシステムデータ
     * @return INVisualFiles
     * @throws IOException 復元に失敗した場合
     */
    public static INVisualFiles load(byte[] buf) throws IOException {
        INVisualFiles files = new INVisualFiles();
        return load(buf, files);
    }

    /** 券面事項ﾌｧｲﾙEFを返します。
     *
     * @return 券面事項のインスタンス
     * @throws FileNotFoundException ﾌｧｲﾙが無い (未選択)
     * @throws IOException 解析失敗時
     */
    public INVisualEntries getEntries() throws IOException {
        // EF 0002 of the visual AP, the file INVisualAP.readEntries parses.
        byte[] res = files.get("D3921000310001010402/0002");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new INVisualEntries(res);
    }
}
