package jp.co.obnodex.libjeid.ep;

import java.nio.ByteBuffer;

import jp.co.obnodex.libjeid.EPMRZ;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * PACE で使用する鍵を、MRZ から得た鍵素材 Kseed をもとに導出するためのクラスです。
 */
public class PACEKey {

    /** 暗号化鍵導出（KDF counter = 1）。 */
    public static final int KDF_C_ENC = 1;

    /** MAC 鍵導出（KDF counter = 2）。 */
    public static final int KDF_C_MAC = 2;

    /** Kπ 導出（KDF counter = 3）。 */
    public static final int KDF_C_PI = 3;

    private final byte[] kseed;

    /**
     * PACE 鍵生成のためのインスタンスを生成します。
     * @param mrz MRZ
     */
    public PACEKey(EPMRZ mrz) {
        this.kseed = mrz.getPACEKseed();
    }

    /**
     * 暗号化 nonce 復号用鍵 Kπ を返す。
     * Kπ = KDF(Kseed, counter=3)。
     */
    public byte[] getKpi() {
        // Kπ is recomputed on every call and is not cached.
        return kdf(kseed, KDF_C_PI);
    }

    /**
     * Key Derivation Function の簡易実装。
     * K = SHA-256(input || counter_be)。
     *
     * @param k   鍵シード (Kseed または ECDH 共有点の X 座標など)
     * @param c   counter 値 (KDF_C_ENC / KDF_C_MAC / KDF_C_PI)
     * @return    SHA-256 出力 (32 byte)
     */
    public static byte[] kdf(byte[] k, int c) {
        // The counter is appended as 4 big-endian bytes, for example c=3 gives 00 00 00 03.
        byte[] counter = ByteBuffer.allocate(4).putInt(c).array();
        SHA256Digest digest = new SHA256Digest();
        digest.update(k, 0, k.length);
        digest.update(counter, 0, counter.length);
        // SHA-256 always yields 32 bytes, which is the full AES-256 key size.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
