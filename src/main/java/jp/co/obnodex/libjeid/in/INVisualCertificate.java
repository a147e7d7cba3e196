package jp.co.obnodex.libjeid.in;

import java.io.IOException;

/**
 * INマイナンバーカードの署名用証明書(券面)のクラスです。
 *
 * 公開鍵はセットされているデータをASN1を利用して生成します。
 */
class INVisualCertificate extends INCommonCertificate {

    /**
     * 構築します。
     *
     * @param encoded 証明書のデータ
     * @throws IOException 取得失敗時
     */
    public INVisualCertificate(byte[] encoded) throws IOException {
        super(encoded);

        // This is a static assignment made after super(), so the most recently constructed
        // certificate decides which table validate() uses.
        pubkeys = VK.pubkeys;
    }
}
