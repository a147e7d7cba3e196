package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;

/**
 * Builds the TLV data that the tests put into card files.
 */
public class TestBytes {

    /** TLV as BERParser and DriverLicenseParser read it: a tag over 0xFF takes two bytes. */
    public static byte[] tlv(int tag, byte[] value) {
        return tlv(tag > 0xff ? 2 : 1, tag, value);
    }

    /** A TLV with a tag of tagSize bytes; its length is DER's: 81 xx up to 255, 82 hh ll above. */
    public static byte[] tlv(int tagSize, int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagSize == 2) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 255) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
