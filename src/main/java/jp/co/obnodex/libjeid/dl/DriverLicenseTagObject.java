/*
 * Holds one decoded tag and its value bytes as the parser produces them, storing the array as
 * given without copying, and exposes the tag, the value and the value length.
 */
package jp.co.obnodex.libjeid.dl;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 運転経歴証明書のデータを表現するクラス
 */
class DriverLicenseTagObject {

    private int tag;
    private byte[] value;

    /**
     * コンストラクタ
     *
     * @param tag タグId
     * @param value 値
     */
    public DriverLicenseTagObject(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseTagObject: \n");
        // The tag prints as uppercase hex with no padding, e.g. 0x5F40 as 5F40 and 0xB1 as B1.
        buf.append("  tag: " + String.format("%X", this.tag) + "\n");
        // getLength and toString both read value.length, so they need a non-null value.
        buf.append("  length: " + this.value.length + "\n");
        buf.append("  value: " + Hex.encode(this.value) + "\n");
        return buf.toString();
    }

    /**
     * タグIdを返す。
     *
     * @return タグId
     */
    public int getTag() {
        return this.tag;
    }

    /**
     * 値の長さを返す。
     *
     * @return 値の長さ
     */
    public int getLength() {
        return this.value.length;
    }

    /**
     * 値を返す。
     *
     * @return 値
     */
    public byte[] getValue() {
        return this.value;
    }
}
