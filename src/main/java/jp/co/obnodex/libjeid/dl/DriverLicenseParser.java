/*
 * Reads successive tag-length-value objects from a byte array, advancing one shared cursor. Each
 * readObject call returns one object, or null at the end of the data or at a 0xFF tag byte. Tags
 * are one byte unless setTagSize(2) is called before reading. Lengths use the short form or a long
 * form of one or two bytes, and truncated input raises IOException.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.Arrays;

/**
 * 運転免許証の TLV パーサ。
 */
class DriverLicenseParser {
    private byte[] encoded;
    /**
     * Index of the next unread byte; it only moves forward.
     */
    private int pos;
    private int size;
    private int tagsize;

    /**
     * @param encoded TLVデータ
     */
    public DriverLicenseParser(byte[] encoded) {
        this.encoded = encoded;
        this.pos = 0;
        this.size = encoded.length;
        this.tagsize = 1;
    }

    /**
     * TLVのタグサイズをセットします
     */
    public void setTagSize(int tagsize) {
        // Only 2 changes behaviour; any other value reads a one-byte tag.
        this.tagsize = tagsize;
    }

    /**
     * TLV オブジェクトを読み出します。
     *
     * @return 読み出したTLV。末尾に達した場合はnull
     */
    public DriverLicenseTagObject readObject() throws java.io.IOException {
        if (this.pos >= this.size) {
            // 最後に達した
            return null;
        }
        // タグを読む
        int tag = this.encoded[this.pos++] & 0xff;
        // Checked on the first tag byte only, so 0xFF acts as an end marker, e.g. for padding.
        if (tag == 0xff) {
            // タグの終端
            return null;
        }
        if (this.tagsize == 2) {
            // The second byte becomes the low byte, e.g. 0x5F 0x1F gives 0x5F1F.
            tag = (tag << 8) | (this.encoded[this.pos++] & 0xff);
        }
        // A tag with no following length byte is treated as corrupt rather than as the end.
        if (this.pos >= this.size) {
            throw new java.io.IOException("no length");
        }
        // 長さを読む
        int length = this.encoded[this.pos++] & 0xff;
        // The long form takes a one- or two-byte length. For example, 0x81 0x8C gives 140 and
        // 0x82 0x01 0x00 gives 256. The short form covers 0-127.
        if ((length & 0x80) != 0) {
            int length_of_length = length & 0x7f;
            // The long form 0x80 and forms above two bytes are rejected, so a value can be at most
            // 65535 bytes.
            if (length_of_length < 1 || length_of_length > 2) {
                throw new java.io.IOException("unexpected length of length: " +
                        length_of_length);
            }
            if (this.pos + length_of_length > this.size) {
                throw new java.io.IOException("no length");
            }
            length = 0;
            for (int i = 0; i < length_of_length; i++) {
                length = (length << 8) + (this.encoded[this.pos++] & 0xff);
            }
        }
        // 値を読む
        if (this.pos + length > this.size) {
            throw new java.io.IOException("value beyond the end of data: " + length);
        }
        byte[] value = Arrays.copyOfRange(this.encoded,
                this.pos, this.pos + length);
        // Moves past the value so the next call starts at the next tag.
        this.pos += length;
        return new DriverLicenseTagObject(tag, value);
    }
}
