/*
 * Reads only the tag and length header of the first ASN.1 element in a byte array, rejecting tags
 * longer than two bytes, the indefinite length form and length fields over four bytes. getPos
 * gives the offset of the value, getLength its length and getSize the whole element, e.g. 5F 1F 82
 * 01 00 gives pos 5, length 256, size 261.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

/**
 * ASN.1形式のデータをパースする簡易パーザ(部分パーザ)
 */
class ASN1PartialParser {
    private int mLength;
    private int mPos;

    protected ASN1PartialParser(byte[] data) throws IOException {
	int tagsize = 1;
	if ((data[0] & 0x1f) == 0x1f) {
	    tagsize++;
	    if (data.length < 2 || (data[1] & 0x80) != 0) {
		throw new IOException("unexpected tag size");
	    }
	}
	if (data.length < tagsize + 1) {
	    throw new IOException("invalid data size");
	}

	int length = data[tagsize] & 0xff;
	if (length == 0x80) {
	    /*
	     * 不定長形式は未対応
	     */
	    throw new IOException("indefinite length");
	}

	mPos = tagsize + 1;
	if (length > 0x7f) {
	    int length_of_length = length & 0x7f;
	    mPos += length_of_length;

	    if (length_of_length > 4) {
		throw new IOException("too long length of length");
	    }
	    if (data.length < tagsize + length_of_length + 1) {
		throw new IOException("too short data size");
	    }

	    length = 0;
	    for (int i = 0; i < length_of_length; i++) {
		length = (length << 8) + (data[tagsize + 1 + i] & 0xff);
	    }
	}
	mLength = length;
    }

    public int getLength() {
	return mLength;
    }

    public int getPos() {
	return mPos;
    }

    public int getSize() {
	return mPos + mLength;
    }
}
