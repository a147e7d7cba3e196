package jp.co.obnodex.libjeid.ep;

/**
 * PACE (Generic Mapping + ECDH) 成功時に導出される PACE セッション鍵とセッションカウンタを
 * 保持するクラスです。
 */
public class PACESession {

    public static final int BLOCK_SIZE = 16;

    private final byte[] ksenc;
    private final byte[] ksmac;
    private final byte[] ssc;

    /**
     * PACE セッションを生成します。
     *
     * @param ksenc 暗号化鍵 (KSenc)
     * @param ksmac MAC 鍵 (KSmac)
     */
    public PACESession(byte[] ksenc, byte[] ksmac) {
        this.ksenc = ksenc.clone();
        this.ksmac = ksmac.clone();
        // The SSC starts at zero and is one AES block long.
        this.ssc = new byte[BLOCK_SIZE];
    }

    public byte[] getKSenc() {
        return ksenc;
    }

    public byte[] getKSmac() {
        return ksmac;
    }

    /**
     * 現在のセッションカウンタ (16 byte) のコピーを返す。
     */
    public byte[] getSSC() {
        // A copy is returned so callers cannot change the live counter.
        return ssc.clone();
    }

    /**
     * SSC を 1 増分し、新しい値を返す。
     * SSC は 128-bit の big-endian カウンタで、溢れた場合はラップする。
     *
     * @return 増分後の SSC のコピー
     */
    public byte[] incrementSSC() {
        for (int i = BLOCK_SIZE - 1; i >= 0; i--) {
            // The carry runs toward the first byte, for example ...00 FF becomes ...01 00. All FF
            // wraps to all zeros.
            if (++ssc[i] != 0) {
                break;
            }
        }
        return ssc.clone();
    }
}
