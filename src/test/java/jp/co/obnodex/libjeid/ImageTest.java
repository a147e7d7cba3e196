/*
 * Checks that the library's image decoders give the expected pixels. JPEG 2000 faces are encoded
 * on the fly by jp2 from the GREY and RGB samples, and G4 TIFF card images and a glyph strip are
 * loaded by res from test resources. Each decoded result is compared with pixel arrays that the
 * two argb helpers build from the same source data. Results are read back as BitmapARGB data, as
 * Android Bitmap pixels through pixels, or as PNG bytes through pngPixels and ImageIO. Further
 * tests check the inputs that must give null or throw: undecodable bytes, a corrupted codestream
 * size, a non-G4 TIFF, a cut-short glyph and JIS pairs outside JIS X 0208.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.TestBytes.tlv;
import static jp.co.obnodex.libjeid.TestBytes.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;
import jp.co.obnodex.libjeid.dl.DLString;
import jp.co.obnodex.libjeid.dl.DriverLicenseEntries;
import jp.co.obnodex.libjeid.dl.DriverLicenseExternalCharactors;
import jp.co.obnodex.libjeid.dl.DriverLicensePhoto;
import jp.co.obnodex.libjeid.dl.INDLPhoto;
import jp.co.obnodex.libjeid.in.INVisualEntries;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.rc2.RC2AddressImage;
import jp.co.obnodex.libjeid.rc2.RC2FaceImage;
import jp.co.obnodex.libjeid.rc2.RC2NameImage;
import jp.co.obnodex.libjeid.util.BitmapARGB;
import jp.co.obnodex.libjeid.util.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Faces (JPEG 2000 made here by the jj2000 encoder, lossless), card images (G4 TIFF made by
 * libtiff's ppm2tiff/tiffcp from CARD) and a driver licence external character (the G4 strip of a
 * ppm2tiff TIFF of GLYPH, 16x16).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /* From CARD as a PBM (# = 1): images/card.tif by "ppm2tiff -c g4 -r 4" (II, FillOrder 1, 4
     * rows a strip), card-mm-lsb.tif by "tiffcp -c g4 -r 3 -B -f lsb2msb card.tif" (MM,
     * FillOrder 2), card-none.tif by "tiffcp -c none card.tif". */
    static final String[] CARD = {
        ".....................",
        ".####...####...#.#.#.",
        ".#...#.#.......#.#.#.",
        ".#...#.#.......#.#.#.",
        ".####..#........#.#..",
        ".#..#..#........#.#..",
        ".#...#.#.......#.#.#.",
        ".#...#..####...#.#.#.",
        ".....................",
        "#####################",
    };
    /* images/glyph16.g4: the one strip of "ppm2tiff -c g4" of GLYPH as a PBM */
    static final String[] GLYPH = {
        "################", "#......##......#", "#......##......#", "#......##......#",
        "#......##......#", "#......##......#", "#......##......#", "################",
        "################", "#......##......#", "#......##......#", "#..##..##..##..#",
        "#..##..##..##..#", "#......##......#", "#......##......#", "################",
    };
    /* 5x3 grey and 3x2 RGB samples */
    static final int[] GREY = {0, 1, 2, 127, 128, 129, 200, 254, 255, 10, 20, 30, 40, 50, 60};
    /**
     * Both tables hold exactly width times height times components samples (GREY 5*3*1 = 15, RGB
     * 3*2*3 = 18), which jp2 writes as the image body and argb(int, int[]) divides into pixels.
     */
    static final int[] RGB = {
        255, 0, 0, 0, 255, 0, 0, 0, 255, 12, 34, 56, 200, 100, 50, 255, 255, 255,
    };

    /**
     * Reads a whole test resource from the classpath folder /images/; try-with-resources closes
     * the stream after the read.
     */
    static byte[] res(String name) throws IOException {
        try (InputStream in = ImageTest.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Turns ASCII art into row-major ARGB pixels, taking the width from the first row.
     */
    static int[] argb(String[] art) {
        int w = art[0].length();
        int[] px = new int[w * art.length];
        for (int i = 0; i < px.length; i++) {
            // Index i maps to row i / w and column i % w; with CARD (w = 21), i = 22 is row 1,
            // column 1, a '#', so it becomes opaque black 0xff000000, and any other character
            // becomes opaque white.
            px[i] = (art[i / w].charAt(i % w) == '#') ? 0xff000000 : 0xffffffff;
        }
        return px;
    }

    /** Lossless JP2 of 8-bit samples, one component (PGM) or three (PPM). */
    static byte[] jp2(int w, int h, int comps, int[] samples) throws IOException {
        // Writes the samples as a binary PGM (P5) or PPM (P6) with maxval 255 to a temp file, runs
        // the jj2000 encoder on it, and returns the encoded bytes; both temp files are deleted
        // afterwards.
        File in = File.createTempFile("face", (comps == 1) ? ".pgm" : ".ppm");
        File out = File.createTempFile("face", ".jp2");
        byte[] header = ((comps == 1 ? "P5" : "P6") + "\n" + w + " " + h + "\n255\n").getBytes();
        byte[] body = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Samples above 127 wrap to negative bytes in Java but land on disk as the intended
            // unsigned values, e.g. 255 becomes 0xff.
            body[i] = (byte) samples[i];
        }
        Files.write(in.toPath(), cat(header, body));
        ParameterList defaults = new ParameterList();
        // Each encoder parameter row holds its name in column 0 and its default in column 3; only
        // rows with a default are copied, and pl below falls back to these defaults for anything
        // it does not set.
        for (String[] p : Encoder.getAllParameters()) {
            if (p[3] != null) {
                defaults.put(p[0], p[3]);
            }
        }
        ParameterList pl = new ParameterList(defaults);
        pl.put("i", in.getPath());
        pl.put("o", out.getPath());
        // Lossless coding makes the decoded samples equal the inputs exactly, which the exact
        // array assertions in the tests depend on; file_format wraps the codestream in JP2 boxes.
        pl.put("lossless", "on");
        pl.put("file_format", "on");
        new Encoder(pl).run();
        byte[] jp2 = Files.readAllBytes(out.toPath());
        in.delete();
        out.delete();
        return jp2;
    }

    /**
     * Builds opaque ARGB pixels from interleaved samples. With comps = 1 the red, green and blue
     * indices all point at the same sample, so grey 127 becomes 0xff7f7f7f; with comps = 3 they
     * take samples 3i, 3i+1 and 3i+2, so the first RGB triple gives 0xffff0000.
     */
    static int[] argb(int comps, int[] samples) {
        int[] px = new int[samples.length / comps];
        for (int i = 0; i < px.length; i++) {
            int r = samples[i * comps];
            int g = samples[i * comps + comps / 2];
            int b = samples[i * comps + comps - 1];
            px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return px;
    }

    static int[] pixels(Bitmap bitmap) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the Bitmap's pixels row by row, with the row stride set to the width so the array
        // has no gaps.
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    static int[] pngPixels(byte[] png, int w, int h) throws IOException {
        // Checks the four-byte PNG signature first; ISO-8859-1 maps byte 0x89 to U+0089, so the
        // bytes compare as a string.
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        // getRGB returns ARGB ints in row-major order with a scan width of w, the same layout as
        // the argb helpers.
        return img.getRGB(0, 0, w, h, null, 0, w);
    }

    static void assertImage(int w, int h, int[] expected, BitmapARGB actual) {
        assertEquals(w, actual.getWidth());
        assertEquals(h, actual.getHeight());
        assertArrayEquals(expected, actual.getData());
    }

    @Test
    public void myNumberCardFace() throws IOException {
        byte[] face = jp2(5, 3, 1, GREY);
        // The face sits under tag 0x5f27 next to a one-byte 0x5f21 element, both inside an outer
        // 0xff20 element.
        byte[] entries = tlv(0xff20, cat(tlv(0x5f21, new byte[] {1}), tlv(0x5f27, face)));
        INVisualEntries visual = new INVisualEntries(entries);
        // The same face is checked twice: as BitmapARGB data and as an Android Bitmap, which
        // Robolectric supplies in this JVM test.
        assertImage(5, 3, argb(1, GREY), visual.getPhotoBitmapARGB());
        Bitmap bitmap = visual.getPhotoBitmap();
        assertEquals(5, bitmap.getWidth());
        assertArrayEquals(argb(1, GREY), pixels(bitmap));
    }

    @Test
    public void residenceCardImageAndPhoto() throws IOException {
        // card.tif is wrapped in tag 0xd0; the decoded card must match CARD's 21x10 art, and so
        // must the pixels of the PNG that toPng writes.
        RCCardEntries card = new RCCardEntries(tlv(0xd0, res("card.tif")));
        assertImage(21, 10, argb(CARD), card.getBitmapARGB());
        assertArrayEquals(argb(CARD), pngPixels(card.toPng(), 21, 10));

        RCPhoto photo = new RCPhoto(tlv(0x5f11, jp2(3, 2, 3, RGB)));
        assertImage(3, 2, argb(3, RGB), photo.getPhotoBitmapARGB());
    }

    @Test
    public void residenceCard2Images() throws IOException {
        byte[] face = jp2(3, 2, 3, RGB);
        // One buffer holds the name image under 0x10 and the face under 0x11, so each class must
        // find its own tag and ignore the other.
        byte[] ef0004 = cat(tlv(0x10, res("card.tif")), tlv(0x11, face));
        assertImage(21, 10, argb(CARD), new RC2NameImage(ef0004).getBitmapARGB());
        assertImage(3, 2, argb(3, RGB), new RC2FaceImage(ef0004).getBitmapARGB());
        RC2AddressImage address = new RC2AddressImage(tlv(0x5fd1, res("card.tif")));
        assertImage(21, 10, argb(CARD), address.getBitmapARGB());

        // Data that does not decode, or no data at all, gives null.
        assertNull(new RC2NameImage(tlv(0x10, "not an image".getBytes())).getBitmapARGB());
        byte[] badSize = face.clone();
        // Hex.encode gives two characters per byte, so halving the match index gives the byte
        // offset of the codestream's start markers.
        int siz = Hex.encode(face).indexOf("FF4FFF51") / 2;
        Arrays.fill(badSize, siz + 8, siz + 16, (byte) 0xff); // image width and height
        assertNull(new RC2FaceImage(tlv(0x11, badSize)).getBitmapARGB());
        assertNull(new RC2AddressImage(tlv(0x5fd1, new byte[0])).getBitmapARGB());
        // The face class, given only a 0x10 element and no 0x11, also returns null rather than
        // decoding the TIFF.
        assertNull(new RC2FaceImage(tlv(0x10, res("card.tif"))).getBitmapARGB());
    }

    @Test
    public void driverLicensePhotoAndExternalCharacter() throws IOException {
        DriverLicensePhoto photo = new DriverLicensePhoto(tlv(0x5f40, jp2(5, 3, 1, GREY)));
        assertImage(5, 3, argb(1, GREY), photo.getPhotoBitmapARGB());
        assertArrayEquals(argb(1, GREY), pixels(photo.getBitmap()));
        // A bare codestream, without the JP2 boxes around it, decodes the same (grey and RGB).
        for (byte[] jp2 : new byte[][] {jp2(5, 3, 1, GREY), jp2(3, 2, 3, RGB)}) {
            // Cuts away everything before the codestream markers, leaving the raw codestream that
            // must decode to the same pixels as the boxed file.
            byte[] raw = Arrays.copyOfRange(jp2, Hex.encode(jp2).indexOf("FF4FFF51") / 2, jp2.length);
            BitmapARGB argb = new DriverLicensePhoto(tlv(0x5f40, raw)).getPhotoBitmapARGB();
            assertArrayEquals(new DriverLicensePhoto(tlv(0x5f40, jp2)).getPhotoBitmapARGB().getData(), argb.getData());
        }

        // Name 亜 and external character 1; EF 0003 tag 0x48 holds its size 16 (BCD) and G4 data.
        DriverLicenseExternalCharactors ext = new DriverLicenseExternalCharactors(
            tlv(0x48, cat(new byte[] {0x16}, res("glyph16.g4"))), new byte[0]);
        // ext supplies the external character's glyph, and the 0x12 element holds the name that
        // refers to it.
        DriverLicenseEntries entries =
            new DriverLicenseEntries(tlv(0x12, Hex.decode("3021FFF1")), ext);
        String html = entries.getName().toHTML();
        // The HTML must start with the plain character and then embed the glyph as a base64 PNG in
        // a data URI; group 1 captures that base64 text.
        Matcher m = Pattern.compile("^亜<img src=\"data:image/png;base64,([^\"]+)\"")
            .matcher(html);
        assertTrue(html, m.find());
        byte[] png = java.util.Base64.getDecoder().decode(m.group(1));
        // The decoded G4 glyph, re-encoded as PNG, must match GLYPH pixel for pixel.
        assertArrayEquals(argb(GLYPH), pngPixels(png, 16, 16));
        // The JSON form lists the same two parts in order, text and then image, and reuses the
        // same base64 value.
        assertEquals("[{\"type\":\"text/plain\",\"value\":\"亜\"},"
            + "{\"type\":\"image/png\",\"value\":\"" + m.group(1) + "\"}]",
            entries.getName().toJSON());
    }

    @Test
    public void myNumberCardDriverLicensePhoto() throws IOException {
        // INDLPhoto takes the JP2 bytes as they are, with no tag around them.
        assertImage(3, 2, argb(3, RGB), new INDLPhoto(jp2(3, 2, 3, RGB)).getPhotoBitmapARGB());
    }

    @Test
    public void bigEndianTiffWithFillOrder2() throws IOException {
        // The FillOrder tag, not the file's byte order, says which bit of a byte comes first.
        byte[] tiff = res("card-mm-lsb.tif");
        // Both classes must decode the big-endian, FillOrder 2 TIFF to the same pixels as the
        // little-endian one.
        assertImage(21, 10, argb(CARD), new RCCardEntries(tlv(0xd0, tiff)).getBitmapARGB());
        assertImage(21, 10, argb(CARD), new RC2NameImage(tlv(0x10, tiff)).getBitmapARGB());
    }

    @Test
    public void onlyG4TiffIsDecoded() throws IOException {
        byte[] tiff = res("card-none.tif");
        // The two classes report a non-G4 TIFF differently: RCCardEntries throws from its
        // constructor, while RC2NameImage returns null.
        assertThrows(UnsupportedEncodingException.class, () -> new RCCardEntries(tlv(0xd0, tiff)));
        assertNull(new RC2NameImage(tlv(0x10, tiff)).getBitmapARGB());
    }

    @Test
    public void externalCharacterCutShortIsAnError() throws IOException {
        // Keeps only the first 10 bytes of the G4 strip, too few for 16 rows, so parsing must
        // throw an IOException.
        byte[] g4 = Arrays.copyOf(res("glyph16.g4"), 10);
        byte[] ef3 = tlv(0x48, cat(new byte[] {0x16}, g4));
        assertThrows(IOException.class,
            () -> new DriverLicenseExternalCharactors(ef3, new byte[0]));
    }

    @Test
    public void jisCharacters() throws IOException {
        // 1-61 and 1-33 map to MINUS SIGN and WAVE DASH as DLString.jis2unicode_native does;
        // a pair outside JIS X 0208 (row 13) is an error.
        assertEquals("亜\u2212\u301c", new DLString(Hex.decode("3021215D2141")).toString());
        assertThrows(IOException.class, () -> new DLString(Hex.decode("2D21")));
    }
}
