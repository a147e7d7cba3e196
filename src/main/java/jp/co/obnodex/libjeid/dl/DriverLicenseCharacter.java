/*
 * Represents one decoded character, distinguished by its type code: a JIS X 0208 character already
 * converted to a Unicode char, one of seven external-character markers, or a missing marker.
 * toString, toHTML and toJsonObject each render it. The last two resolve external characters
 * through a DriverLicenseExternalCharactors by zero-based index.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.JsonMap;

class DriverLicenseCharacter {
	static final int TYPE_JIS_X_0208 = 0;
	/**
	 * These codes equal the 0xFFF1 to 0xFFF7 and 0xFFFA byte pairs that DLString recognizes, read
	 * as one 16-bit value.
	 */
	static final int TYPE_EXTERNAL_1 = 65521;
	static final int TYPE_EXTERNAL_2 = 65522;
	static final int TYPE_EXTERNAL_3 = 65523;
	static final int TYPE_EXTERNAL_4 = 65524;
	static final int TYPE_EXTERNAL_5 = 65525;
	static final int TYPE_EXTERNAL_6 = 65526;
	static final int TYPE_EXTERNAL_7 = 65527;
	static final int TYPE_MISSING = 65530;

	private int type;
	private char jisx0208char;

	DriverLicenseCharacter(char jisx0208char) {
		this.type = TYPE_JIS_X_0208;
		this.jisx0208char = jisx0208char;
	}

	/**
	 * Any int is accepted. A type that is not 0, not an external code and not TYPE_MISSING renders
	 * as the missing marker in all three outputs.
	 */
	DriverLicenseCharacter(int type) {
		this.type = type;
	}

	public String toString() {
		if (isJISX0208()) {
			return String.valueOf(jisx0208char);
		}
		if (isExternal()) {
			StringBuilder sb = new StringBuilder();

			sb.append("【※"); // U+3010 U+203B
			// Example: TYPE_EXTERNAL_3 renders as 【※３】 with a full-width digit.
			switch(type) {
			case TYPE_EXTERNAL_1:
				sb.append("１"); // U+FF11
				break;
			case TYPE_EXTERNAL_2:
				sb.append("２"); // U+FF12
				break;
			case TYPE_EXTERNAL_3:
				sb.append("３"); // U+FF13
				break;
			case TYPE_EXTERNAL_4:
				sb.append("４"); // U+FF14
				break;
			case TYPE_EXTERNAL_5:
				sb.append("５"); // U+FF15
				break;
			case TYPE_EXTERNAL_6:
				sb.append("６"); // U+FF16
				break;
			case TYPE_EXTERNAL_7:
				sb.append("７"); // U+FF17
				break;
			default:
				return "";
			}
			sb.append("】");
			return sb.toString();
		}
		return "【※欠】";
	}

	String toHTML(DriverLicenseExternalCharactors extChars) throws IOException {
		if (isJISX0208()) {
			return String.valueOf(jisx0208char);
		}
		// Without extChars, external characters fall through to the missing marker.
		// TYPE_EXTERNAL_n maps to index n-1, so TYPE_EXTERNAL_1 uses extChars.get(0).
		if (extChars != null && isExternal()) {
			switch (type) {
			case DriverLicenseCharacter.TYPE_EXTERNAL_1:
				return extChars.get(0).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_2:
				return extChars.get(1).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_3:
				return extChars.get(2).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_4:
				return extChars.get(3).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_5:
				return extChars.get(4).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_6:
				return extChars.get(5).toHTML();
			case DriverLicenseCharacter.TYPE_EXTERNAL_7:
				return extChars.get(6).toHTML();
			default:
				return "";
			}
		}
		return "【※欠】";
	}

	JsonMap toJsonObject(DriverLicenseExternalCharactors extChars) throws IOException {
		if (isJISX0208()) {
			JsonMap obj = new JsonMap();
			obj.put("type", "text/plain");
			obj.put("value", String.valueOf(jisx0208char));
			return obj;
		}
		// Unlike toHTML, the fallback here is a JSON object of type image/x-missing rather than
		// text.
		if (extChars != null && isExternal()) {
			switch (type) {
			case DriverLicenseCharacter.TYPE_EXTERNAL_1:
				return extChars.get(0).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_2:
				return extChars.get(1).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_3:
				return extChars.get(2).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_4:
				return extChars.get(3).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_5:
				return extChars.get(4).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_6:
				return extChars.get(5).toJsonObject();
			case DriverLicenseCharacter.TYPE_EXTERNAL_7:
				return extChars.get(6).toJsonObject();
			default:
				return null;
			}
		} else {
			JsonMap obj = new JsonMap();
			obj.put("type", "image/x-missing");
			return obj;
		}
	}

	int getType() {
		return type;
	}

	char getJISX0208Char() {
		return jisx0208char;
	}

	boolean isJISX0208() {
		return this.type == TYPE_JIS_X_0208;
	}

	/**
	 * Relies on the seven external codes being consecutive, 65521 to 65527. TYPE_MISSING, at
	 * 65530, lies outside this range.
	 */
	boolean isExternal() {
		return (TYPE_EXTERNAL_1 <= type) && (type <= TYPE_EXTERNAL_7);
	}

	boolean isMissing() {
		return this.type == TYPE_MISSING;
	}
}
