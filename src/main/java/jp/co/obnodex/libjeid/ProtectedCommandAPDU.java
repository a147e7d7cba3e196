/*
 * Wraps a plain command for ICAO 9303 secure messaging. The constructor sets the SM bits in the
 * class byte, replaces the data with the objects built by protectData, and asks for Le 256.
 * writeLength gives the BER length of DO'87'.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * ICAO 9303のセキュアメッセージングで保護したCommandAPDUです。
 *
 * The data goes into DO'87' encrypted with KSenc, Le into DO'97', and DO'8E' carries the MAC over
 * SSC, the padded header and both objects.
 */
class ProtectedCommandAPDU extends CommandAPDU {

    public ProtectedCommandAPDU(final CommandAPDU cmd, final byte[] ksenc,
                                final byte[] ksmac, final long ssc) throws IOException {
        // CLA | 0C marks the command as secure messaging. The same value goes into the MAC input,
        // so the two must match.
        super(cmd.getCla() | 0x0C, cmd.getIns(), cmd.getP1(), cmd.getP2(),
              protectData(cmd, ksenc, ksmac, ssc), 256);
    }

    private static byte[] protectData(final CommandAPDU cmd, final byte[] ksenc,
                                      final byte[] ksmac, final long ssc) throws IOException {
        try {
            final byte[] iv = new byte[8];
            final ByteArrayOutputStream dos = new ByteArrayOutputStream();
            final byte[] data = cmd.getData();
            if (data != null && data.length > 0) {
                final byte[] encrypted = BAC.tripleDES(BAC.pad(data), ksenc, iv,
                                                       Cipher.ENCRYPT_MODE);
                dos.write(0x87);
                // The extra byte counts the 01 padding indicator written next. The length is
                // BER-encoded: for 200 encrypted bytes, 201 is written as 81 C9.
                writeLength(dos, encrypted.length + 1);
                dos.write(0x01);
                dos.write(encrypted);
            }
            if (cmd.getLe() >= 0) {
                dos.write(0x97);
                // Le up to 256 takes one byte, with 256 written as 00. Larger values take two
                // bytes, so Le 300 becomes 97 02 01 2C.
                if (cmd.getLe() > 256) {
                    dos.write(2);
                    dos.write((cmd.getLe() >> 8) & 0xFF);
                } else {
                    dos.write(1);
                }
                dos.write(cmd.getLe() & 0xFF);
            }
            final byte[] header = BAC.pad(new byte[] { (byte) (cmd.getCla() | 0x0C),
                                                       (byte) cmd.getIns(),
                                                       (byte) cmd.getP1(),
                                                       (byte) cmd.getP2() });
            final byte[] objects = dos.toByteArray();
            // The MAC input is the 8-byte big-endian SSC, the padded header and every object so
            // far, all padded once more. DO'8E' is appended only after the MAC is computed.
            final byte[] n = BAC.pad(ByteBuffer.allocate(8 + header.length + objects.length)
                                     .putLong(ssc).put(header).put(objects).array());
            final byte[] cc = BAC.mac(n, ksmac, iv);
            dos.write(0x8E);
            dos.write(cc.length);
            dos.write(cc);
            return dos.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void writeLength(final ByteArrayOutputStream out, final int length) {
        if (length > 0xFF) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length > 0x7F) {
            out.write(0x81);
        }
        out.write(length & 0xFF);
    }
}
