package jp.co.obnodex.libjeid.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * JIS X 0208 to Unicode.
 */
public class JIS2UNI {

    /**
     * Keys are the row and cell bytes packed as (c1 << 8) | c2, e.g. 0x3021 for 亜; values are
     * the UTF-16 code units. Pairs the JDK's ISO-2022-JP decoder cannot map are absent.
     */
    public static final Map<Integer, Integer> table = build();

    private static Map<Integer, Integer> build() {
	Charset jis = Charset.forName("ISO-2022-JP");
	Map<Integer, Integer> map = new HashMap<Integer, Integer>();
	for (int c1 = 0x21; c1 <= 0x7e; c1++) {
	    for (int c2 = 0x21; c2 <= 0x7e; c2++) {
		String s = new String(new byte[] {0x1b, '$', 'B', (byte) c1, (byte) c2}, jis);
		if (s.length() != 1 || s.charAt(0) == '\ufffd') {
		    continue;
		}
		int u = s.charAt(0);
		// The same two replacements as DLString.jis2unicode_native.
		switch (u) {
		case 0xff0d: // FULLWIDTH HYPHEN-MINUS
		    u = 0x2212; // MINUS SIGN
		    break;
		case 0xff5e: // FULLWIDTH TILDE
		    u = 0x301c; // WAVE DASH
		    break;
		}
		map.put((c1 << 8) | c2, u);
	    }
	}
	return map;
    }
}
