package jp.co.obnodex.libjeid.priv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * Decodes a bilevel TIFF compressed with CCITT Group 4 (MMR), as RCCardEntries does: the first
 * IFD only, each strip through CCITTFaxDecoderStream.
 */
public class MmrTiffDecoder {
    private int width;
    private int height;
    private int bwidth;
    /* Rows packed most significant bit first, a set bit is black. */
    private byte[] bitmap;

    private MmrTiffDecoder(int width, int height) {
        this.width = width;
        this.height = height;
        this.bwidth = (width + 7) / 8;
        this.bitmap = new byte[this.bwidth * height];
    }

    public static MmrTiffDecoder decode(byte[] tiff) throws IOException {
        TIFFIFD ifd = TIFFIFD.readIFDs(tiff).get(0);
        long width = ifd.getImageWidth();
        long height = ifd.getImageLength();
        if (width <= 0 || width > Integer.MAX_VALUE - 7 || height <= 0
            || ((width + 7) / 8) * height > Integer.MAX_VALUE) {
            throw new IOException("decode error: invalid image size");
        }
        if (ifd.getCompression() != 4) {
            throw new UnsupportedEncodingException(
                "encode type " + ifd.getCompression() + " is not supported");
        }
        if (ifd.getRowsPerStrip() <= 0) {
            throw new IOException("decode error: invalid rows per strip");
        }
        MmrTiffDecoder image = new MmrTiffDecoder((int) width, (int) height);
        int fillOrder = (ifd.getByteOrder() == 1) ? 2 : 1;
        int stripSize = (int) Math.min(ifd.getRowsPerStrip() * image.bwidth,
                                       (long) image.bitmap.length);
        int pos = 0;
        for (byte[] strip : ifd.getStrips()) {
            CCITTFaxDecoderStream decoder = new CCITTFaxDecoderStream(
                new ByteArrayInputStream(strip), image.width, 4, fillOrder, 0L);
            // The last strip may hold fewer rows; rows missing from the data stay white.
            int end = Math.min(pos + stripSize, image.bitmap.length);
            int read;
            while (pos < end && (read = decoder.read(image.bitmap, pos, end - pos)) > 0) {
                pos += read;
            }
            pos = end;
        }
        return image;
    }

    /**
     * Black pixels become 0 and white ones 255, one grey block as getBitmapARGB of RCCardEntries
     * gives it.
     */
    public BitmapARGB toBitmapARGB() {
        int[] data = new int[this.width * this.height];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int bit = (this.bitmap[y * this.bwidth + x / 8] >> (7 - x % 8)) & 1;
                data[y * this.width + x] = (bit == 1) ? 0 : 255;
            }
        }
        DataBlkInt blk = new DataBlkInt(0, 0, this.width, this.height);
        blk.setDataInt(data);
        return new BitmapARGB(new DataBlkInt[] {blk});
    }
}
