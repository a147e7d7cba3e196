/*
 * Runs the Basic Access Control key exchange and secure messaging for a chip card, using 3DES and
 * a DES-based MAC from the BouncyCastle provider. The caller builds it from a BACKey and the
 * card's 8-byte challenge, sends getExternalAuthenticateData to the card, then passes the card's
 * 40-byte answer to setResponseData. Session keys are derived lazily from that answer on the first
 * call to getKSenc, getKSmac, protect, unprotect or rcUnprotect, which fail if the answer has not
 * been set. The send sequence counter starts from halves of both challenges and rises once per
 * protected command and once per unprotected response, so calls must follow the card's exchange
 * order.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Basic Access Controlを実行するクラス
 */
class BAC {
    /**
     * Four-byte counters appended to the key seed in deriveKey: 1 selects the encryption session
     * key and 2 the MAC session key.
     */
    public static final byte[] KENC_BYTES = Hex.decode("00000001");
    public static final byte[] KMAC_BYTES = Hex.decode("00000002");

    private BACKey key;
    /**
     * The card's challenge RND.ICC; its last four bytes start the counter, and the decrypted card
     * answer must begin with it.
     */
    private byte[] icc;
    /**
     * Terminal challenge RND.IFD, random unless replaced by setRND; its last four bytes form the
     * low half of the counter.
     */
    private byte[] rndIfd;
    /**
     * Terminal key material K.IFD, XORed with the card's K.ICC to form the session key seed.
     */
    private byte[] kifd;
    /**
     * Card answer to external authenticate: 32 bytes of cipher text followed by an 8-byte MAC,
     * read by calcSessionKeys.
     */
    private byte[] responseData;
    /**
     * Session keys, null until calcSessionKeys succeeds; each is 16 bytes from deriveKey.
     */
    private byte[] ksenc;
    private byte[] ksmac;
    /**
     * Send sequence counter, boxed so that null can mean it has not yet been derived from the
     * challenges.
     */
    private Long ssc;
    /**
     * Whether derived session keys get their DES parity bits set; true unless enableAdjust turns
     * it off.
     */
    private boolean adjust;

    static {
        // BCプロバイダーを一度削除してから追加し直す
        Security.removeProvider("BC");
        // Together with the removal above, this makes every getInstance call naming "BC" in this
        // class resolve to this library's BouncyCastle provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * コンストラクタ
     *
     * @param key Basic Access Controlに用いる共有鍵
     * @param icc ICCが生成した乱数RND.ICC(8バイト)
     */
    public BAC(final BACKey key, final byte[] icc) {
        this.key = key;
        this.icc = icc;
        this.adjust = true;
        // Fresh random challenge and key material for each instance; setRND can replace them
        // before the authentication data is built.
        rndIfd = generateRandomBytes(8);
        kifd = generateRandomBytes(16);
    }

    /**
     * 乱数を設定する
     *
     * @param ifd 乱数RND.IFD(8バイト)
     * @param kifd 乱数K.IFD(16バイト)
     */
    public void setRND(final byte[] ifd, final byte[] kifd) {
        // Lengths are checked because getSSC reads bytes 4 to 7 of the challenge and xor needs
        // K.IFD to match the card's 16-byte K.ICC.
        if (ifd.length != 8) {
            throw new IllegalArgumentException(
                    "the length of ifd is not 8 but " + ifd.length);
        }
        if (kifd.length != 16) {
            throw new IllegalArgumentException(
                    "the length of kifd is not 16 but " + kifd.length);
        }
        rndIfd = ifd;
        this.kifd = kifd;
    }

    /**
     * Overrides the counter; calling it before protect or unprotect skips its derivation from the
     * challenges.
     */
    public void setSSC(final long ssc) {
        this.ssc = ssc;
    }

    /**
     * Must be called with the card's answer before any session key is requested, or
     * calcSessionKeys throws IllegalStateException.
     */
    public void setResponseData(final byte[] data) {
        responseData = data;
    }

    /**
     * Only affects keys derived after the call; keys already computed are kept.
     */
    public void enableAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public byte[] getExternalAuthenticateData() throws BadPaddingException,
                                                       IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
                                                       NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException {
        // S = RND.IFD || RND.ICC || K.IFD, 8 + 8 + 16 = 32 bytes, a whole number of 3DES blocks so
        // encryption without padding works.
        ByteBuffer s = ByteBuffer.allocate(rndIfd.length + icc.length
                + kifd.length);
        s.put(rndIfd);
        s.put(icc);
        s.put(kifd);

        byte[] iv = Hex.decode("0000000000000000");
        byte[] eifd = tripleDES(s.array(), key.getKenc(), iv, Cipher.ENCRYPT_MODE);
        // The MAC runs over the padded cipher text: 32 bytes gain a full block 80 00 .. 00 to
        // reach 40, giving an 8-byte MAC and a 40-byte result.
        byte[] mifd = mac(pad(eifd), key.getKmac(), iv);

        ByteBuffer ret = ByteBuffer.allocate(eifd.length + mifd.length);
        ret.put(eifd);
        ret.put(mifd);
        return ret.array();
    }

    public byte[] getKSenc() throws BadPaddingException,
                                    IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
                                    IOException, NoSuchAlgorithmException, NoSuchPaddingException,
                                    NoSuchProviderException {
        // Derives both session keys on first use; later calls return the cached array.
        if (ksenc == null) {
            calcSessionKeys();
        }
        return ksenc;
    }

    public byte[] getKSmac() throws BadPaddingException,
                                    IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
                                    IOException, NoSuchAlgorithmException, NoSuchPaddingException,
                                    NoSuchProviderException {
        if (ksmac == null) {
            calcSessionKeys();
        }
        return ksmac;
    }

    public long getSSC() {
        // Counter is the last four bytes of RND.ICC followed by the last four bytes of RND.IFD
        // read as a big-endian long, e.g. ICC ending 01 02 03 04 and IFD ending 05 06 07 08 give
        // 0x0102030405060708.
        if (ssc == null) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.put(icc, 4, 4);
            buf.put(rndIfd, 4, 4);
            ssc = ByteBuffer.wrap(buf.array()).getLong();
        }
        return ssc;
    }

    public ProtectedCommandAPDU protect(final CommandAPDU cmd)
            throws BadPaddingException, IllegalBlockSizeException,
                   InvalidAlgorithmParameterException, InvalidKeyException,
                   IOException, NoSuchAlgorithmException, NoSuchPaddingException,
                   NoSuchProviderException {
        // Counter and keys are set up lazily, so protect may be the first call after
        // setResponseData.
        if (this.ssc == null) {
            this.getSSC();
        }
        if (ksenc == null || ksmac == null) {
            calcSessionKeys();
        }
        // Pre-increment: the command uses the counter plus one, and the stored counter keeps that
        // value for the following response.
        return new ProtectedCommandAPDU(cmd, ksenc, ksmac, ++this.ssc);
    }

    public ResponseAPDU unprotect(final ResponseAPDU res)
            throws BadPaddingException, IllegalBlockSizeException,
                   InvalidAlgorithmParameterException, InvalidKeyException,
                   IOException, NoSuchAlgorithmException, NoSuchPaddingException,
                   NoSuchProviderException {
        if (this.ssc == null) {
            this.getSSC();
        }
        if (ksenc == null || ksmac == null) {
            calcSessionKeys();
        }
        // Assigns the counter (already set by this point) before incrementing it for the response,
        // so a command and its response use consecutive values.
        this.ssc = this.getSSC();
        ProtectedResponseAPDU protectedRes = new ProtectedResponseAPDU(res,
                ksenc, ksmac, ++this.ssc);
        return protectedRes.getUnprotectedResponseAPDU();
    }

    /**
     * Wraps the command without touching the keys or the counter.
     */
    public RCCommandAPDU rcProtect(final CommandAPDU cmd) {
        return new RCCommandAPDU(cmd);
    }

    public byte[] rcUnprotect(final ResponseAPDU res) throws IOException {
        try {
            // Only the encryption key is needed here; every failure, including an unset answer or
            // a wrong MAC, comes back as IOException.
            if (ksenc == null) {
                calcSessionKeys();
            }
            RCResponseAPDU rcres = new RCResponseAPDU(res, ksenc);
            return rcres.getDecryptedData();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private byte[] generateRandomBytes(final int size) {
        byte[] bytes = new byte[size];
        // A new SecureRandom on each call; size 8 serves RND.IFD and 16 serves K.IFD.
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] deriveKey(final byte[] kseed, final byte[] c)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Sets parity bits by default.
        return deriveKey(kseed, c, true);
    }

    public static byte[] deriveKey(final byte[] kseed, final byte[] c,
            boolean adjust) throws NoSuchAlgorithmException,
                                   NoSuchProviderException {
        // Key is the first 16 bytes of SHA-1(kseed || c), split into two 8-byte DES keys; the last
        // 4 digest bytes are dropped.
        MessageDigest md = MessageDigest.getInstance("SHA-1", "BC");
        byte[] h = md.digest(ByteBuffer.allocate(kseed.length + c.length)
                .put(kseed).put(c).array());
        byte[] ka;
        byte[] kb;
        if (adjust) {
            ka = adjustDesParity(Arrays.copyOfRange(h, 0, 8));
            kb = adjustDesParity(Arrays.copyOfRange(h, 8, 16));
        } else {
            ka = Arrays.copyOfRange(h, 0, 8);
            kb = Arrays.copyOfRange(h, 8, 16);
        }
        return ByteBuffer.allocate(ka.length + kb.length).put(ka).put(kb)
            .array();
    }

    /**
     * Forces each byte to odd parity: bits 7 to 1 are kept and bit 0 is set when those seven bits
     * hold an even count of ones, so 0x00 becomes 0x01 and 0x03 becomes 0x02.
     */
    public static byte[] adjustDesParity(final byte[] bytes) {
        byte[] adjusted = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            // Bit 0 is cleared and rewritten below; the loop counts bits 1 to 7 of y.
            int y = b & 0xfe;
            int parity = 0;
            for (int j = 1; j <= 8; ++j) {
                parity += (y >> j) & 1;
            }
            adjusted[i] = (byte) ((parity % 2 == 0) ? y + 1 : y);
        }
        return adjusted;
    }

    public static byte[] tripleDES(final byte[] input, final byte[] key,
            final byte[] initialVector, final int mode)
            throws BadPaddingException, IllegalBlockSizeException,
                   InvalidAlgorithmParameterException, InvalidKeyException,
                   NoSuchAlgorithmException, NoSuchPaddingException,
                   NoSuchProviderException {
        // A 16-byte two-key 3DES key becomes K1 K2 K1 (24 bytes) by copying its first 8 bytes to
        // positions 16 to 23; keys of other lengths pass as given.
        byte[] key_temp = key;
        if (key_temp.length == 16) {
            key_temp = Arrays.copyOf(key_temp, 24);
            for (int i = 0, j = 16; i < 8;) {
                key_temp[j++] = key_temp[i++];
            }
        }
        SecretKey secretKey = new SecretKeySpec(key_temp, "DESede");
        IvParameterSpec iv = new IvParameterSpec(initialVector);
        // Without padding the input length must be a multiple of 8, so callers pad first.
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
        cipher.init(mode, secretKey, iv);
        return cipher.doFinal(input);
    }

    private void calcSessionKeys() throws BadPaddingException,
                                          IllegalBlockSizeException, InvalidAlgorithmParameterException,
                                          InvalidKeyException, IOException, NoSuchAlgorithmException,
                                          NoSuchPaddingException, NoSuchProviderException {
        // Keys cannot be derived before setResponseData.
        if (responseData == null) {
            throw new IllegalStateException(
                    "the response data has not been set");
        }
        byte[] iv = Hex.decode("0000000000000000");
        // The MAC over the first 32 bytes (padded to 40) under Kmac must equal bytes 32 to 39
        // before anything is decrypted.
        if (!Arrays.equals(mac(pad(Arrays.copyOf(responseData, 32)),
                               key.getKmac(), iv), Arrays.copyOfRange(responseData, 32, 40))) {
            throw new IOException("the MAC value is not correct");
        }

        byte[] response = tripleDES(Arrays.copyOf(responseData, 32),
                                    key.getKenc(), iv, Cipher.DECRYPT_MODE);
        // Decrypted layout is RND.ICC (bytes 0-7), RND.IFD (8-15), K.ICC (16-31); both challenges
        // must echo the ones held here.
        if (!Arrays.equals(icc, Arrays.copyOf(response, 8))) {
            throw new IOException("the RND.ICC value is not correct");
        }
        if (!Arrays.equals(rndIfd, Arrays.copyOfRange(response, 8, 16))) {
            throw new IOException("the RND.IFD value is not correct");
        }

        byte[] responseKicc = Arrays.copyOfRange(response, 16, 32);
        // Seed is K.IFD XOR K.ICC, both 16 bytes; both session keys come from it with counters 1
        // and 2.
        byte[] kseed = xor(kifd, responseKicc);
        ksenc = deriveKey(kseed, KENC_BYTES, adjust);
        ksmac = deriveKey(kseed, KMAC_BYTES, adjust);
    }

    /**
     * Appends 0x80 and then zeros up to the next multiple of 8, always adding at least one byte: 5
     * bytes get 80 00 00, and 8 bytes get a whole block 80 00 00 00 00 00 00 00.
     */
    public static byte[] pad(final byte[] bytes) {
        int paddingSize = 8 - bytes.length % 8;
        byte[] padded = Arrays.copyOf(bytes, bytes.length + paddingSize);
        for (int i = 0; i < paddingSize; ++i) {
            if (i == 0) {
                padded[bytes.length + i] = (byte) 0x80;
            } else {
                padded[bytes.length + i] = 0;
            }
        }
        return padded;
    }

    /**
     * Drops trailing zero bytes and then one 0x80; if no 0x80 comes before the zeros, the input is
     * returned unchanged, zeros included.
     */
    public static byte[] unpad(final byte[] bytes) {
        int newSize = bytes.length;
        for (int i = bytes.length - 1; i >= 0 && (bytes[i] & 0xff) == 0; --i) {
            newSize--;
        }
        if ((bytes[newSize - 1] & 0xff) == 0x80) {
            return Arrays.copyOf(bytes, newSize - 1);
        } else {
            return bytes;
        }
    }

    protected static byte[] mac(final byte[] input, final byte[] key,
            final byte[] initialVector) throws BadPaddingException,
                                               IllegalBlockSizeException, InvalidAlgorithmParameterException,
                                               InvalidKeyException, NoSuchAlgorithmException,
                                               NoSuchPaddingException, NoSuchProviderException {
        // Input must already be padded; only whole 8-byte blocks count.
        int size = input.length / 8;
        SecretKey secretKey = new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
        IvParameterSpec iv = new IvParameterSpec(initialVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] y = null;
        // Single DES in CBC mode with the first key half over all blocks; y ends up as the last
        // cipher block.
        for (int i = 0; i < size; ++i) {
            if (i < size - 1) {
                y = cipher.update(Arrays.copyOfRange(input, i * 8, i * 8 + 8));
            } else {
                y = cipher.doFinal(Arrays.copyOfRange(input, i * 8, i * 8 + 8));
            }
        }
        // The last block is then decrypted with the second key half and encrypted again with the
        // first, giving the 8-byte MAC.
        secretKey = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
        cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        byte[] b = cipher.doFinal(y);
        secretKey = new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
        cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return cipher.doFinal(b);
    }

    private byte[] xor(final byte[] input1, final byte[] input2) {
        // Arrays of different lengths are rejected, not truncated.
        if (input1.length != input2.length) {
            throw new IllegalArgumentException("byte arrays have different lengths");
        }
        byte[] result = new byte[input1.length];
        for (int i = 0; i < input1.length; ++i) {
            result[i] = (byte) (input1[i] ^ input2[i]);
        }
        return result;
    }
}
