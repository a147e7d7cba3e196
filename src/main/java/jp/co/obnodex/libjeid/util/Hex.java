package jp.co.obnodex.libjeid.util;

import java.util.Locale;

public class Hex {

    /**
     * Upper-case hex digits with no separator, e.g. "3F00".
     */
    public static String encode(byte[] data) {
	return encode(data, "");
    }

    /**
     * Upper-case hex digits, one pair a byte, joined with sep.
     */
    public static String encode(byte[] data, String sep) {
	StringBuilder buf = new StringBuilder();
	for (int i = 0; i < data.length; i++) {
	    if (i != 0) {
		buf.append(sep);
	    }
	    buf.append(String.format(Locale.US, "%02X", data[i] & 0xff));
	}
	return buf.toString();
    }

    /**
     * White space between the digits is skipped, so "00 06" and "0006" give the same bytes.
     */
    public static byte[] decode(String hex) {
	String digits = hex.replaceAll("\\s", "");
	if (digits.length() % 2 != 0) {
	    throw new IllegalArgumentException("odd number of hex digits: " + hex);
	}
	byte[] data = new byte[digits.length() / 2];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
	}
	return data;
    }
}
