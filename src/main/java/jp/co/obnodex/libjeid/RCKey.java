/*
 * Derives the card access keys from a residence card number. The number is upper-cased and hashed
 * with SHA-1 through the BouncyCastle provider, and the first 16 bytes serve as seed, encryption
 * key and MAC key alike. getAuthenticationCode pads the number and encrypts it under a 24-byte key
 * built from a session encryption key, and reports any failure as an IOException.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 在留カードの番号からBACの認証キーを生成するクラスです。
 *
 */
public class RCKey extends BACKey {
    /**
     * Upper-cased card number; its default-charset bytes feed both the hash and the padded block.
     */
    String number;

    static {
        // BouncyCastleのセキュリティプロバイダを登録し直す
        Security.removeProvider("BC");
        // Removing and then adding makes the provider named "BC" this BouncyCastleProvider
        // instance, which getKseed asks for by name; without it getInstance would throw
        // NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 在留カードの番号からRCKeyを構築します.
     * @param number 在留カードの番号(大文字に正規化されます)
     */
    public RCKey(final String number) {
        // Locale.US keeps upper-casing independent of the default locale; a null number throws
        // NullPointerException here.
        this.number = number.toUpperCase(Locale.US);
    }

    @Override
    protected byte[] getKseed() throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] hash = MessageDigest.getInstance("SHA-1", "BC").digest(number.getBytes());
        // SHA-1 yields 20 bytes, and only the first 16 are kept.
        return Arrays.copyOf(hash, 16);
    }

    @Override
    protected byte[] getKenc() throws NoSuchAlgorithmException, NoSuchProviderException {
        // The encryption and MAC keys are both the same seed, recomputed on each call.
        return getKseed();
    }

    @Override
    protected byte[] getKmac() throws NoSuchAlgorithmException, NoSuchProviderException {
        return getKseed();
    }

    /**
     * Appends 0x80 and three zeros, so a 12-byte number becomes a 16-byte block. A 16-byte ksenc
     * gains a copy of its first 8 bytes to make 24, and the IV is all zeros.
     */
    protected byte[] getAuthenticationCode(byte[] ksenc) throws IOException {
        try {
            // 番号 + パディング
            byte[] pad = ByteBuffer.allocate(number.getBytes().length + 4)
                .put(number.getBytes())
                .put(new byte[]{ (byte)0x80, 0x00, 0x00, 0x00 })
                .array();
            // KSenc + left(KSenc, 8)
            byte[] key = ByteBuffer.allocate(ksenc.length + 8)
                .put(ksenc)
                .put(Arrays.copyOfRange(ksenc, 0, 8))
                .array();
            return BAC.tripleDES(pad, key, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
