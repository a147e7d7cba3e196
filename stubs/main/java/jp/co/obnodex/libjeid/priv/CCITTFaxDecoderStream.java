/*
 * Stand-in: a small CCITT T.6 (Group 4, MMR) decoder written for this build from the ITU-T T.4
 * and T.6 recommendations. The library's own CCITTFaxDecoderStream is not among its sources, and
 * the decoders that Maven Central serves (TwelveMonkeys, PDFBox) keep theirs package-private, so
 * this replacement gives the callers (RCCardEntries, MmrTiffDecoder, DriverLicenseExternalCharactor)
 * the constructor and the read methods they use: type 4 only, fill order 1 and 2, options 0.
 */
package jp.co.obnodex.libjeid.priv;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes CCITT T.6 data to rows of packed bits, most significant bit first, each row padded to a
 * whole byte. A set bit is a black pixel, a clear bit a white one.
 */
public class CCITTFaxDecoderStream extends InputStream {

    /* Terminating codes of run lengths 0 to 63. */
    private static final String[] WHITE_TERMINATING = {
        "00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
        "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
        "101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
        "0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
        "00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
        "00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
        "00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
        "01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100",
    };
    private static final String[] BLACK_TERMINATING = {
        "0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
        "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
        "0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100",
        "00000110111", "00000101000", "00000010111", "00000011000", "000011001010", "000011001011",
        "000011001100", "000011001101", "000001101000", "000001101001", "000001101010",
        "000001101011", "000011010010", "000011010011", "000011010100", "000011010101",
        "000011010110", "000011010111", "000001101100", "000001101101", "000011011010",
        "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
        "000001100100", "000001100101", "000001010010", "000001010011", "000000100100",
        "000000110111", "000000111000", "000000100111", "000000101000", "000001011000",
        "000001011001", "000000101011", "000000101100", "000001011010", "000001100110",
        "000001100111",
    };
    /* Make-up codes of run lengths 64, 128, ... 1728. */
    private static final String[] WHITE_MAKEUP = {
        "11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
        "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100",
        "011010101", "011010110", "011010111", "011011000", "011011001", "011011010", "011011011",
        "010011000", "010011001", "010011010", "011000", "010011011",
    };
    private static final String[] BLACK_MAKEUP = {
        "0000001111", "000011001000", "000011001001", "000001011011", "000000110011",
        "000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010",
        "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011",
        "0000001110100", "0000001110101", "0000001110110", "0000001110111", "0000001010010",
        "0000001010011", "0000001010100", "0000001010101", "0000001011010", "0000001011011",
        "0000001100100", "0000001100101",
    };
    /* Extended make-up codes of run lengths 1792, 1856, ... 2560, the same for both colours. */
    private static final String[] EXTENDED_MAKEUP = {
        "00000001000", "00000001100", "00000001101", "000000010010", "000000010011",
        "000000010100", "000000010101", "000000010110", "000000010111", "000000011100",
        "000000011101", "000000011110", "000000011111",
    };

    /* Modes: the vertical ones are their offset a1 - b1, from -3 to 3. */
    private static final int PASS = 10;
    private static final int HORIZONTAL = 11;
    private static final int EXTENSION = 12;
    private static final int EOL = 13;
    private static final int END = 14;

    private static final int WHITE = 0;
    private static final int BLACK = 1;

    /* Codes are keyed by (length << 16) | bits. */
    private static final Map<Integer, Integer> MODES = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> WHITE_RUNS = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> BLACK_RUNS = new HashMap<Integer, Integer>();

    static {
        put(MODES, "1", 0);
        put(MODES, "011", 1);
        put(MODES, "000011", 2);
        put(MODES, "0000011", 3);
        put(MODES, "010", -1);
        put(MODES, "000010", -2);
        put(MODES, "0000010", -3);
        put(MODES, "0001", PASS);
        put(MODES, "001", HORIZONTAL);
        put(MODES, "0000001", EXTENSION);
        put(MODES, "000000000001", EOL);
        for (int i = 0; i < 64; i++) {
            put(WHITE_RUNS, WHITE_TERMINATING[i], i);
            put(BLACK_RUNS, BLACK_TERMINATING[i], i);
        }
        for (int i = 0; i < WHITE_MAKEUP.length; i++) {
            put(WHITE_RUNS, WHITE_MAKEUP[i], 64 * (i + 1));
            put(BLACK_RUNS, BLACK_MAKEUP[i], 64 * (i + 1));
        }
        for (int i = 0; i < EXTENDED_MAKEUP.length; i++) {
            put(WHITE_RUNS, EXTENDED_MAKEUP[i], 1792 + 64 * i);
            put(BLACK_RUNS, EXTENDED_MAKEUP[i], 1792 + 64 * i);
        }
    }

    private static void put(Map<Integer, Integer> map, String code, int value) {
        map.put((code.length() << 16) | Integer.parseInt(code, 2), value);
    }

    private final InputStream in;
    private final int columns;
    private final boolean lsbFirst;

    private int current;
    private int bitsLeft;

    /* Changing elements: even indexes start a black run, odd ones a white run. */
    private int[] refChanges;
    private int refCount;
    private int[] curChanges;

    private final byte[] row;
    private int rowPos;
    private boolean end;

    /**
     * @param in the compressed data
     * @param columns pixels per row
     * @param type 4 (T.6) only
     * @param fillOrder 1 when the most significant bit of each input byte comes first, 2 when the
     *        least significant one does
     * @param options 0
     */
    public CCITTFaxDecoderStream(InputStream in, int columns, int type, int fillOrder,
                                 long options) {
        if (type != 4) {
            throw new IllegalArgumentException("only type 4 (T.6) is supported: " + type);
        }
        this.in = in;
        this.columns = columns;
        this.lsbFirst = (fillOrder == 2);
        // A row has at most one change per pixel, plus the two a horizontal mode may add past the
        // end.
        this.refChanges = new int[columns + 2];
        this.curChanges = new int[columns + 2];
        this.refCount = 0; // the line above the first row is all white
        this.row = new byte[(columns + 7) / 8];
        this.rowPos = this.row.length;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            if (this.rowPos == this.row.length) {
                if (this.end || !decodeRow()) {
                    this.end = true;
                    break;
                }
                this.rowPos = 0;
            }
            int count = Math.min(len - n, this.row.length - this.rowPos);
            System.arraycopy(this.row, this.rowPos, b, off + n, count);
            this.rowPos += count;
            n += count;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    /* Decodes one row into row, or returns false at EOFB or at the end of the input. */
    private boolean decodeRow() throws IOException {
        Arrays.fill(this.row, (byte) 0);
        int curCount = 0;
        int a0 = -1;
        int colour = WHITE;
        int r = 0;
        while (a0 < this.columns) {
            int mode = readCode(MODES, true);
            if (mode == EOL || mode == END) {
                if (a0 == -1 && curCount == 0) {
                    return false;
                }
                throw new EOFException("data ends inside a row");
            }
            // b1 is the first change on the reference line right of a0 to the opposite colour of
            // a0, b2 the next change after it.
            while (r < this.refCount && this.refChanges[r] <= a0) {
                r++;
            }
            int b = ((r & 1) == colour) ? r : r + 1;
            int b1 = (b < this.refCount) ? this.refChanges[b] : this.columns;
            int b2 = (b + 1 < this.refCount) ? this.refChanges[b + 1] : this.columns;
            int start = Math.max(a0, 0);
            int a1;
            switch (mode) {
            case PASS:
                fill(start, b2, colour);
                a0 = b2;
                break;
            case HORIZONTAL:
                a1 = start + readRun(colour);
                int a2 = a1 + readRun(1 - colour);
                fill(start, a1, colour);
                fill(a1, a2, 1 - colour);
                this.curChanges[curCount++] = a1;
                this.curChanges[curCount++] = a2;
                a0 = a2;
                break;
            case EXTENSION:
                throw new IOException("uncompressed mode is not supported");
            default:
                // vertical: a1 = b1 + offset, then the colour changes
                a1 = b1 + mode;
                fill(start, a1, colour);
                this.curChanges[curCount++] = a1;
                a0 = a1;
                colour = 1 - colour;
            }
        }
        int[] swap = this.refChanges;
        this.refChanges = this.curChanges;
        this.curChanges = swap;
        this.refCount = curCount;
        return true;
    }

    private void fill(int from, int to, int colour) {
        if (colour == BLACK) {
            for (int x = from; x < to && x < this.columns; x++) {
                this.row[x >> 3] |= (byte) (0x80 >> (x & 7));
            }
        }
    }

    /* A run is any number of make-up codes and then one terminating code. */
    private int readRun(int colour) throws IOException {
        int run = 0;
        int code;
        do {
            code = readCode((colour == WHITE) ? WHITE_RUNS : BLACK_RUNS, false);
            run += code;
        } while (code >= 64);
        return run;
    }

    /* The longest code (a black make-up code) has 13 bits. */
    private int readCode(Map<Integer, Integer> codes, boolean isMode) throws IOException {
        int bits = 0;
        for (int length = 1; length <= 13; length++) {
            int bit = readBit();
            if (bit < 0) {
                if (isMode) {
                    return END;
                }
                throw new EOFException("data ends inside a run");
            }
            bits = (bits << 1) | bit;
            Integer value = codes.get((length << 16) | bits);
            if (value != null) {
                return value;
            }
        }
        throw new IOException("invalid code: " + Integer.toBinaryString(bits));
    }

    private int readBit() throws IOException {
        if (this.bitsLeft == 0) {
            int b = this.in.read();
            if (b < 0) {
                return -1;
            }
            this.current = this.lsbFirst ? (Integer.reverse(b) >>> 24) : b;
            this.bitsLeft = 8;
        }
        this.bitsLeft--;
        return (this.current >> this.bitsLeft) & 1;
    }
}
