/*
 * Reads BER elements one after another from a byte array, with the cursor pos shared across calls
 * so each readObject returns the next element at the current level. Nested content is not walked;
 * a constructed value comes back as raw bytes that a new BERParser can read. End of data, or a 00
 * 00 pair, gives null.
 */
package jp.co.obnodex.libjeid.priv.asn1;

import java.io.IOException;
import java.util.Arrays;

public class BERParser {
    private byte[] encoded;
    private int pos;
    private int size;

    public BERParser(byte[] encoded) {
        this.encoded = encoded;
        this.pos = 0;
        this.size = encoded.length;
    }

    public BERObject readObject() throws IOException {
        if (pos >= size) {
            return null;
        }
        int id = encoded[pos++] & 0xff;
        // The class comes from bits 8 and 7 and the tag from the low five bits; for example, 0x61
        // gives class 1, tag 1.
        byte cls = (byte)((id >> 6) & 3);
        int tag = id & 0x1f;
        // A low part of 0x1F means the tag number is in the next byte; only that one byte is read,
        // so 0x5F 0x1F gives tag 0x1F.
        if (tag == 0x1f) {
            tag = encoded[pos++] & 0xff;
        }
        if (pos >= size) {
            throw new IOException("no length");
        }
        int length = encoded[pos++] & 0xff;
        if (id == 0 && length == 0) {
            return null; // eof
        }
        if ((length & 0x80) != 0) {
            int length_of_length = length & 0x7f;
            // Long-form lengths take one or two length bytes; for example, 0x81 0x93 gives 147
            // and 0x82 0x01 0x2C gives 300.
            if (length_of_length < 1 || length_of_length > 2) {
                throw new IOException("unexpected length of length: " + length_of_length);
            }
            length = 0;
            for (int i = 0; i < length_of_length; ++i) {
                length = (length << 8) + (encoded[pos++] & 0xff);
            }
        }
        byte[] value = Arrays.copyOfRange(encoded, pos, pos + length);
        // Moving past the value leaves the cursor at the next element's identifier.
        pos += length;
        return new BERObject(cls, tag, value);
    }
}
