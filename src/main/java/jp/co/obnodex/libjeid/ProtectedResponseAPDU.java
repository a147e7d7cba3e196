/*
 * Unwraps a secure-messaging response into the plain ResponseAPDU that getUnprotectedResponseAPDU
 * returns. The constructor walks the TLV objects one at a time, collecting each object's raw bytes
 * for the MAC check and acting on DO'87' and DO'99' as it goes. The MAC is verified only after the
 * walk stops at DO'8E'.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * ICAO 9303のセキュアメッセージングで保護されたResponseAPDUです。
 *
 * DO'8E' must hold the MAC over SSC and every object before it; DO'87' is decrypted with KSenc and
 * DO'99' gives the status words of the unprotected response.
 */
class ProtectedResponseAPDU {
    private final ResponseAPDU unprotected;

    public ProtectedResponseAPDU(final ResponseAPDU res, final byte[] ksenc,
                                 final byte[] ksmac, final long ssc) throws IOException {
        final byte[] data = res.getData();
        if (data == null || data.length == 0) {
            throw new IOException("no secure messaging data: " + res);
        }
        byte[] plain = new byte[0];
        // The outer status words are kept when no DO'99' is present, and plain stays empty when no
        // DO'87' is present.
        int sw1 = res.getSw1();
        int sw2 = res.getSw2();
        byte[] cc = null;
        final ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        int pos = 0;
        try {
            while (pos < data.length) {
                // The parser reads one object starting at pos. getPos is where its value starts,
                // and getSize is its full length with tag and length included. The tag is taken as
                // the single first byte.
                final ASN1PartialParser parser
                    = new ASN1PartialParser(Arrays.copyOfRange(data, pos, data.length));
                final int tag = data[pos] & 0xFF;
                final byte[] value = Arrays.copyOfRange(data, pos + parser.getPos(),
                                                        pos + parser.getSize());
                if (tag == 0x8E) {
                    cc = value;
                    // Bytes after DO'8E' are neither examined nor included in the MAC.
                    break;
                }
                macInput.write(data, pos, parser.getSize());
                if (tag == 0x87) {
                    // The first value byte, the padding indicator, is dropped before decryption.
                    plain = BAC.unpad(BAC.tripleDES(Arrays.copyOfRange(value, 1, value.length),
                                                    ksenc, new byte[8], Cipher.DECRYPT_MODE));
                } else if (tag == 0x99) {
                    sw1 = value[0] & 0xFF;
                    sw2 = value[1] & 0xFF;
                }
                pos += parser.getSize();
            }
            final byte[] objects = macInput.toByteArray();
            final byte[] k = BAC.pad(ByteBuffer.allocate(8 + objects.length)
                                     .putLong(ssc).put(objects).array());
            // A response without DO'8E' fails the same way as one with a wrong MAC.
            if (cc == null || !Arrays.equals(cc, BAC.mac(k, ksmac, new byte[8]))) {
                throw new IOException("the MAC value is not correct");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        unprotected = new ResponseAPDU(ByteBuffer.allocate(plain.length + 2).put(plain)
                                       .put((byte) sw1).put((byte) sw2).array());
    }

    public ResponseAPDU getUnprotectedResponseAPDU() {
        return unprotected;
    }
}
