package jp.co.obnodex.libjeid;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * 電子パスポートの機械読取情報部分(MRZ)からPACEの鍵素材を生成するクラスです。
 */
public class EPMRZ {
    // TD3 (2 lines of 44 characters). The MRZ information lies in the second line: document
    // number 0-8 and its check digit 9, birth date 13-18 and check digit 19, expiry date 21-26
    // and check digit 27.
    private static final int LINE_LENGTH = 44;

    private final String mrz;

    /**
     * MRZ文字列からEPMRZを構築します.
     * @param mrz TD3形式のMRZ文字列(EPDataGroup1.getMRZ()が返す88文字)
     */
    public EPMRZ(String mrz) {
        this.mrz = mrz;
    }

    /**
     * PACEの鍵素材Kseedを返します。
     * Kseed = SHA-1(文書番号 + チェックディジット + 生年月日 + チェックディジット
     *               + 有効期限 + チェックディジット)
     *
     * @return Kseed (20 byte)
     */
    public byte[] getPACEKseed() {
        // The fields are taken as written in the MRZ, fillers '<' and check digits included, so
        // the hashed text is 24 ASCII characters.
        String line2 = mrz.substring(LINE_LENGTH, 2 * LINE_LENGTH);
        String info = line2.substring(0, 10)
            + line2.substring(13, 20)
            + line2.substring(21, 28);
        byte[] data = info.getBytes(StandardCharsets.US_ASCII);
        SHA1Digest digest = new SHA1Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
