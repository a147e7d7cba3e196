package jp.co.obnodex.libjeid.util;

public class Base64 {

    public static String encodeBytes(byte[] data) {
	return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks, as in PEM bodies, are skipped.
     */
    public static byte[] decode(String encoded) {
	return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
