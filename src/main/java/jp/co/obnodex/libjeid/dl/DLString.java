/*
 * Decodes a byte sequence of two-byte JIS X 0208 codes into DriverLicenseCharacter objects and
 * renders them as text, as HTML or as a JSON array. Pairs that start with 0xFF mark an external
 * character or a missing character. Every other pair is converted to Unicode through the JIS2UNI
 * table. Decoding happens in the constructor, so malformed input makes construction fail with
 * IOException.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.obnodex.libjeid.util.JsonList;
import jp.co.obnodex.libjeid.util.JIS2UNI;

/**
 * DL の文字列の抽象化です。
 */
public class DLString {
	private byte[] encoded;

	private DriverLicenseCharacter[] chars;

	private DriverLicenseExternalCharactors extChars;

	public DLString(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException {
		this.encoded = encoded;
		// decode does not read extChars, so assigning it afterwards does not change decoding. Only
		// toHTML and toJSON use it.
		decode();
		this.extChars = extChars;
	}

	/**
	 * Leaves extChars null, so toHTML and toJSON render external characters the same way as
	 * missing ones.
	 */
	public DLString(byte[] encoded) throws IOException {
		this.encoded = encoded;
		decode();
	}

	protected byte[] getEncoded() {
		return encoded;
	}

	/**
	 * The key is the first byte shifted into the high byte, so bytes 0x30 and 0x21 give key
	 * 0x3021. A code absent from the table fails the whole decode.
	 */
	private char jis2uni(int c1, int c2) throws IOException {
		Integer u = JIS2UNI.table.get((c1 << 8) | c2);
		if (u == null) {
			throw new IOException(String.format("invalid jis: %02X%02X", c1, c2));
		}
		return (char)(int)u;
	}

	private char jis2unicode_native(int c1, int c2) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		buf.write(0x1b);
		buf.write('$');
		buf.write('B');
		buf.write(c1);
		buf.write(c2);

		char c = (new String(buf.toByteArray(), "ISO-2022-JP")).charAt(0);

		switch (c) {
		case 0xff0d: // FULLWIDTH HYPHEN-MINUS
			c = 0x2212; // MINUS SIGN
			break;
		case 0xff5e: // FULLWIDTH TILDE
			c = 0x301c; // WAVE DASH
			break;
		}
		return c;
	}

	private void decode() throws IOException {
		ArrayList<DriverLicenseCharacter> charList = new ArrayList<DriverLicenseCharacter>();

		// Each character takes exactly two bytes, so an odd length is rejected before any pair is
		// read.
		if ((encoded.length % 2) != 0) {
			throw new IOException(String.format("invalid jis: odd buffer"));
		}
		for (int i = 0; (i + 1) < encoded.length; i += 2) {
			int c1 = (0xff & encoded[i]);
			int c2 = (0xff & encoded[i + 1]);

			// The second byte picks the marker: 0xF1 to 0xF7 are external characters 1 to 7 and
			// 0xFA is missing. Any other second byte adds nothing, so that pair is silently
			// dropped.
			if (c1 == 0xff) {
				switch (c2) {
				case 0xf1:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_1));
					break;
				case 0xf2:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_2));
					break;
				case 0xf3:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_3));
					break;
				case 0xf4:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_4));
					break;
				case 0xf5:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_5));
					break;
				case 0xf6:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_6));
					break;
				case 0xf7:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_EXTERNAL_7));
					break;
				case 0xfa:
					charList.add(new DriverLicenseCharacter(DriverLicenseCharacter.TYPE_MISSING));
					break;
				}
			} else {
				charList.add(new DriverLicenseCharacter(jis2uni(c1, c2)));
			}
		}
		chars = charList.toArray(new DriverLicenseCharacter[0]);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (DriverLicenseCharacter c : chars) {
			sb.append(c.toString());
		}
		return sb.toString();
	}

	public boolean isEmpty() {
		return chars.length == 0;
	}

	public boolean hasExtChars() {
		for (DriverLicenseCharacter c : chars) {
			if (c.isExternal()) {
				return true;
			}
		}
		return false;
	}

	public String toHTML() throws IOException {
		StringBuilder sb = new StringBuilder();

		for (DriverLicenseCharacter c : chars) {
			sb.append(c.toHTML(extChars));
		}
		return sb.toString();
	}

	public String toJSON() throws IOException {
		JsonList array = new JsonList();

		for (DriverLicenseCharacter c : chars) {
			array.add(c.toJsonObject(extChars));
		}
		return array.toJson();
	}
}
