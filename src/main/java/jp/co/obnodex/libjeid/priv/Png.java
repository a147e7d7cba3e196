package jp.co.obnodex.libjeid.priv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a 1-bit image as a PNG.
 */
public class Png {

    private static final byte[] SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
    };

    /**
     * Rows are packed most significant bit first, each padded to a whole byte. The PNG is
     * greyscale with bit depth 1, so a 0 bit is black and a 1 bit is white.
     */
    public static byte[] encode(byte[] bitmap, int width, int height) throws IOException {
        int bwidth = (width + 7) / 8;
        // Each row of the image data starts with filter type 0 (none).
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            deflater.write(bitmap, y * bwidth, bwidth);
        }
        deflater.close();

        ByteBuffer ihdr = ByteBuffer.allocate(13);
        ihdr.putInt(width).putInt(height);
        // bit depth 1, colour type 0 (greyscale), deflate, no filter choice, no interlace
        ihdr.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE);
        writeChunk(png, "IHDR", ihdr.array());
        writeChunk(png, "IDAT", raw.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data)
        throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // Length, type, data, then the CRC of type and data, all big-endian.
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
