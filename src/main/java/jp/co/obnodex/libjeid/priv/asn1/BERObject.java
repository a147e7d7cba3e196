/*
 * Holds one decoded BER element as its class bits, tag number and raw value bytes, as built by
 * BERParser.readObject; the getters expose these and toString renders them as a multi-line hex
 * summary.
 */
package jp.co.obnodex.libjeid.priv.asn1;

import jp.co.obnodex.libjeid.util.Hex;

public class BERObject {
    private byte cls;
    private int tag;
    private byte []value;

    public BERObject(byte cls, int tag, byte[] value) {
        this.cls = cls;
        this.tag = tag;
        this.value = value;
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("BERObject" + ": " + "\n");
        // The class holds only the top two identifier bits, so it prints as 0 to 3.
        buf.append("  cls: "    + "0x" + String.format("%X", cls) + "\n");
        buf.append("  tag: "    + "0x" + String.format("%X", tag) + "\n");
        buf.append("  length: " + value.length + "\n");
        buf.append("  value: " + Hex.encode(value) + "\n");
        return buf.toString();
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getValue() {
        return value;
    }

    public String getStringValue() {
        // The bytes are decoded with the platform default charset.
        return new String(value);
    }
}
