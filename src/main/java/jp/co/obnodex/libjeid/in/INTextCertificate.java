package jp.co.obnodex.libjeid.in;

import java.io.IOException;

/**
 * INマイナンバーカードの署名用証明書(テキスト)のクラスです。
 *
 * 公開鍵はセットされているデータをASN1を利用して生成します。
 */
class INTextCertificate extends INCommonCertificate {

    /**
     * 構築します。
     *
     * @param encoded 証明書のデータ
     * @throws IOException 取得失敗時
     */
    public INTextCertificate(byte[] encoded) throws IOException {
        super(encoded);

        // pubkeys is static, so this swaps the key table for every certificate instance, visual
        // ones included.
        pubkeys = TK.pubkeys;
    }
}
