/*
 * Parses the card-type file into a string code. The constructor keeps the raw bytes and decodes
 * them at once, taking the value of the first BER object and dropping trailing zero bytes before
 * reading it as ASCII. The getters then expose that code as text, as an int, or as a Japanese name
 * looked up in a fixed table, and toString uses the same lookup.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

public class RCCardType {

    /** バイナリ表現。 */
    protected byte[] encoded;

    /** 在留カード等の種類が格納されたタグの値 */
    protected String type;

    /**
     * 在留カード等の種類を読み込む。
     */
    public RCCardType(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getSimpleName() + ":\n");
        // The name is appended in parentheses only when the code is in the table, so "07" gives
        // "Type: 07 (特定在留カード)" while an unknown code prints alone.
        String name = typeName(type);
        if (name != null) {
            buf.append("  Type: " + type + " (" + name + ")\n");
        } else {
            buf.append("  Type: " + type + "\n");
        }
        return buf.toString();
    }

    /**
     * 在留カード等の種類のバイナリ表現を返す。
     *
     * @return 在留カード等の種類のバイナリ表現。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 在留カード等の種類を返す。
     *
     * @return 在留カード等の種類
     */
    public String getType() {
        return type;
    }

    /**
     * 在留カード等の種類を数値として返す。
     *
     * @return 在留カード等の種類の数値。数値でない場合は0
     */
    public int getTypeNumber() {
        try {
            // Integer.parseInt throws NumberFormatException on null as well as on non-digits, so
            // both give 0; "05" parses to 5.
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 在留カード等の種類を人が読める名称で返す。
     *
     * @return 在留カード等の種類名(例: "特定在留カード")。不明な場合はnull。
     */
    public String getTypeName() {
        return typeName(type);
    }

    private static String typeName(String type) {
        if (type == null) {
            return null;
        }
        // Whole strings are compared, so "01" is not the same as "1" and maps to null.
        switch (type) {
        case "1":
            return "在留カード";
        case "2":
            return "特別永住者証明書";
        case "05":
            return "第2世代在留カード";
        case "06":
            return "第2世代特別永住者証明書";
        case "07":
            return "特定在留カード";
        case "08":
            return "特定特別永住者証明書";
        default:
            return null;
        }
    }

    private static String text(byte[] value) {
        if (value == null) {
            return null;
        }
        int end = value.length;
        // Only zero bytes at the end are removed, so the bytes '0','5',0,0 become "05" while zeros
        // in the middle stay.
        while (end > 0 && value[end - 1] == 0) {
            end--;
        }
        return new String(value, 0, end, StandardCharsets.US_ASCII);
    }

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        // Only the first object is read; any objects after it are ignored.
        BERObject obj = parser.readObject();
        if (obj == null) {
            throw new IOException("file is empty");
        }
        this.type = text(obj.getValue());
    }

}
