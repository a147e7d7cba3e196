package jp.co.obnodex.libjeid.priv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One image file directory of a TIFF file: the tags needed to decode a bilevel image strip by
 * strip. Both byte orders, "II" and "MM", are read.
 */
public class TIFFIFD {
    private static final int IMAGE_WIDTH = 256;
    private static final int IMAGE_LENGTH = 257;
    private static final int COMPRESSION = 259;
    private static final int FILL_ORDER = 266;
    private static final int STRIP_OFFSETS = 273;
    private static final int ROWS_PER_STRIP = 278;
    private static final int STRIP_BYTE_COUNTS = 279;

    private byte[] tiff;
    private long imageWidth;
    private long imageLength;
    // Defaults of the TIFF specification for absent tags.
    private int compression = 1;
    private int fillOrder = 1;
    private long rowsPerStrip = 0xffffffffL;
    private long[] stripOffsets = new long[0];
    private long[] stripByteCounts = new long[0];

    private TIFFIFD(byte[] tiff) {
        this.tiff = tiff;
    }

    /**
     * Reads every IFD of the file in the order of the chain from the header.
     */
    public static List<TIFFIFD> readIFDs(byte[] tiff) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(tiff);
        if (tiff[0] == 'I' && tiff[1] == 'I') {
            buf.order(ByteOrder.LITTLE_ENDIAN);
        } else if (tiff[0] == 'M' && tiff[1] == 'M') {
            buf.order(ByteOrder.BIG_ENDIAN);
        } else {
            throw new IOException("not a TIFF: byte order " + tiff[0] + "," + tiff[1]);
        }
        if (buf.getShort(2) != 42) {
            throw new IOException("not a TIFF: version " + buf.getShort(2));
        }
        List<TIFFIFD> ifds = new ArrayList<TIFFIFD>();
        long offset = buf.getInt(4) & 0xffffffffL;
        // An offset seen before would loop for ever, so the chain stops there.
        Set<Long> seen = new HashSet<Long>();
        while (offset != 0 && seen.add(offset)) {
            TIFFIFD ifd = new TIFFIFD(tiff);
            int pos = (int) offset;
            int count = buf.getShort(pos) & 0xffff;
            for (int i = 0; i < count; i++) {
                ifd.readEntry(buf, pos + 2 + 12 * i);
            }
            ifds.add(ifd);
            offset = buf.getInt(pos + 2 + 12 * count) & 0xffffffffL;
        }
        if (ifds.isEmpty()) {
            throw new IOException("no IFD");
        }
        return ifds;
    }

    /* An entry is tag, type, count and then the value itself when it fits in 4 bytes, else its
     * offset. */
    private void readEntry(ByteBuffer buf, int pos) throws IOException {
        int tag = buf.getShort(pos) & 0xffff;
        int type = buf.getShort(pos + 2) & 0xffff;
        int count = buf.getInt(pos + 4);
        long[] values;
        switch (tag) {
        case IMAGE_WIDTH:
        case IMAGE_LENGTH:
        case COMPRESSION:
        case FILL_ORDER:
        case STRIP_OFFSETS:
        case ROWS_PER_STRIP:
        case STRIP_BYTE_COUNTS:
            values = readValues(buf, pos + 8, type, count);
            break;
        default:
            return;
        }
        switch (tag) {
        case IMAGE_WIDTH:
            this.imageWidth = values[0];
            break;
        case IMAGE_LENGTH:
            this.imageLength = values[0];
            break;
        case COMPRESSION:
            this.compression = (int) values[0];
            break;
        case FILL_ORDER:
            this.fillOrder = (int) values[0];
            break;
        case STRIP_OFFSETS:
            this.stripOffsets = values;
            break;
        case ROWS_PER_STRIP:
            this.rowsPerStrip = values[0];
            break;
        case STRIP_BYTE_COUNTS:
            this.stripByteCounts = values;
            break;
        }
    }

    /* BYTE (1), SHORT (3) and LONG (4), all unsigned. */
    private static long[] readValues(ByteBuffer buf, int pos, int type, int count)
        throws IOException {
        int size;
        switch (type) {
        case 1:
            size = 1;
            break;
        case 3:
            size = 2;
            break;
        case 4:
            size = 4;
            break;
        default:
            throw new IOException("unsupported TIFF field type: " + type);
        }
        if ((long) size * count > 4) {
            pos = buf.getInt(pos);
        }
        long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            switch (size) {
            case 1:
                values[i] = buf.get(pos + i) & 0xff;
                break;
            case 2:
                values[i] = buf.getShort(pos + 2 * i) & 0xffff;
                break;
            default:
                values[i] = buf.getInt(pos + 4 * i) & 0xffffffffL;
            }
        }
        return values;
    }

    public long getImageWidth() {
        return this.imageWidth;
    }

    public long getImageLength() {
        return this.imageLength;
    }

    /**
     * The Compression tag (259): 1 none, 4 CCITT Group 4 and so on.
     */
    public int getCompression() {
        return this.compression;
    }

    /**
     * The bit order within each byte of the strips, from the FillOrder tag (266): 0 when the most
     * significant bit comes first (FillOrder 1, the default), 1 when the least significant bit
     * comes first (FillOrder 2). It is not the byte order of the file ("II" or "MM"), which only
     * affects the numbers in the header and the IFDs.
     */
    public int getByteOrder() {
        return (this.fillOrder == 2) ? 1 : 0;
    }

    public long getRowsPerStrip() {
        return this.rowsPerStrip;
    }

    /**
     * The strips in order, each as StripOffsets and StripByteCounts give it.
     */
    public List<byte[]> getStrips() {
        List<byte[]> strips = new ArrayList<byte[]>();
        for (int i = 0; i < this.stripOffsets.length; i++) {
            int offset = (int) this.stripOffsets[i];
            int length = (int) this.stripByteCounts[i];
            strips.add(Arrays.copyOfRange(this.tiff, offset, offset + length));
        }
        return strips;
    }
}
