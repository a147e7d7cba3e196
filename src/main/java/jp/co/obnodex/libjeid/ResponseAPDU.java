/*
 * Holds a card response as two status bytes, each 0-255, and a data array. The byte-array
 * constructor treats the final two bytes as SW1 and SW2 and copies the rest as data. Callers check
 * isSuccess for 9000, combine both words with getSw, or read a retry counter from a 63xx status.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * ResponseAPDUを表すクラスです。
 *
 */
class ResponseAPDU {
    private int sw1;
    private int sw2;
    /**
     * Null when built from status words alone; otherwise a copy that may be empty.
     */
    private byte[] data;

    protected ResponseAPDU(final int sw1, final int sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    protected ResponseAPDU(final byte[] res) throws IOException {
        if (res.length < 2) {
            throw new IOException("too short response");
        }
        // Masking with 0xFF keeps values in 0-255. For the input 90 00, the data is empty and
        // getSw returns 0x9000.
        this.sw1 = res[res.length-2] & 0xFF;
        this.sw2 = res[res.length-1] & 0xFF;
        this.data = Arrays.copyOfRange(res, 0, res.length-2);
    }

    @Override
    public String toString() {
        if(data != null && data.length != 0){
            return String.format("SW1=%02X SW2=%02X DATA=%s", sw1, sw2, Hex.encode(data));
        }else{
            return String.format("SW1=%02X SW2=%02X", sw1, sw2);
        }
    }

    /**
     * APDU転送の結果、成功(sw=9000)したかどうかを調べます。
     *
     * @return sw=9000の場合、true
     */
    public boolean isSuccess() {
        if (sw1 == 0x90 && sw2 == 0x00) {
            return true;
        }
        return false;
    }

    public int getSw1() {
        return sw1;
    }

    public int getSw2() {
        return sw2;
    }

    public int getSw() {
        // For SW1=0x6A and SW2=0x82 this gives 0x6A82.
        return (sw1 << 8) | sw2;
    }

    public byte[] getData() {
        return data;
    }

    public int getCounter() throws IOException {
        if (sw1 != 0x63) {
            throw new IOException("unexpected: " + toString());
        }
        // Keeps only the low nibble, so SW2 0xC3 gives 3; any SW1 other than 0x63 throws.
        return sw2 & 0xF;
    }
}
