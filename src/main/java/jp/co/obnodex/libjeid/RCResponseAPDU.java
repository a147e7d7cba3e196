/*
 * Wraps a secure-messaging response. The constructor turns a plain ResponseAPDU back into bytes,
 * so the parent keeps the same data and status words, and it stores the session encryption key.
 * getDecryptedData requires the data to start with tag 0x86, takes the bytes the parser marks, and
 * checks that a leading 0x01 byte is present. It then decrypts the rest with a zero IV and strips
 * padding with BAC.unpad.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 在留カードの受信したSMのAPDUを表現するクラスです。
 *
 */
class RCResponseAPDU extends ResponseAPDU {
    /**
     * Session encryption key used to decrypt the tag 0x86 content.
     */
    private byte[] ksenc;

    /**
     * SM受信APDUを構築します。
     * @param res 生の受信APDU
     * @param ksenc SM復号に必要
     */
    public RCResponseAPDU(final ResponseAPDU res, final byte[] ksenc) throws IOException {
        super(responseApduToBytes(res));
        this.ksenc = ksenc;
    }

    /**
     * SMのレスポンスAPDUから、タグ86の暗号化データを取り出して復号したデータを取得します。
     * @return 復号したデータ
     * @throws IOException データの取得に失敗した場合
     */
    public byte[] getDecryptedData() throws IOException {
        byte[] responseData = getData();
        // Empty data makes this index throw ArrayIndexOutOfBoundsException instead of IOException.
        if ((responseData[0] & 0xFF) != 0x86) {
            throw new IOException("this is not SM ResponseAPDU: " + Hex.encode(responseData));
        }
        ASN1PartialParser parser = new ASN1PartialParser(responseData);
        int pos = parser.getPos();
        int size = parser.getSize();
        // Copies bytes from the parser's position up to its size, used as the end index. The first
        // byte must be 0x01, and the rest is the ciphertext.
        byte[] splitted = Arrays.copyOfRange(responseData, pos, size);
        if ((splitted[0] & 0xFF) != 0x01) {
            throw new IOException("invalid data: " + Hex.encode(splitted));
        }
        byte[] encrypted = Arrays.copyOfRange(splitted, 1, splitted.length);

        byte[] key;
        // A 16-byte key is extended by repeating its first 8 bytes, the same layout
        // RCKey.getAuthenticationCode builds; any other length is passed on unchanged.
        if (ksenc.length == 16) {
            // DES-EDE3用に24バイトに拡張する。
            key = ByteBuffer.allocate(24)
                .put(ksenc).put(Arrays.copyOfRange(ksenc, 0, 8))
                .array();
        } else {
            key = ksenc;
        }

        try {
            byte[] decrypted = BAC.tripleDES
                (encrypted, key, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, Cipher.DECRYPT_MODE);
            // Any cipher or unpadding failure surfaces as an IOException.
            return BAC.unpad(decrypted);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Data followed by SW1 and SW2 as single bytes, the layout the parent byte-array constructor
     * splits apart again.
     */
    private static byte[] responseApduToBytes(final ResponseAPDU res) {
        return ByteBuffer.allocate(res.getData().length+2)
            .put(res.getData())
            .put((byte)res.getSw1())
            .put((byte)res.getSw2())
            .array();
    }
}
