package jp.co.obnodex.libjeid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.obnodex.libjeid.in.INTextAttributes;
import jp.co.obnodex.libjeid.in.INTextFiles;
import jp.co.obnodex.libjeid.in.INVisualEntries;
import jp.co.obnodex.libjeid.in.INVisualFiles;
import jp.co.obnodex.libjeid.standin.ShadowStandInIsoDep;
import jp.co.obnodex.libjeid.standin.StandInCard;

/** My Number card through JeidReader against the stand-in card: text, visual and JPKI APs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class MyNumberCardTest {
    static final String TEXT = "D3921000310001010408", VIS = "D3921000310001010402";
    static final String JPKI = "D392F000260100000001";
    static final String NUMBER = "123456789012", NAME = "番号 花子", ADDR = "東京都千代田区1-2-3";
    static final String BIRTH = "19800102", EXPIRE = "20300102";

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** BER TLV; a tag over 0xFF is written as two bytes, a length over 127 in the 82 form BERParser reads. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) {
            out.write(tag >> 8);
        }
        out.write(tag);
        int n = value.length;
        if (n > 127) {
            out.write(0x82);
            out.write(n >> 8);
        }
        out.write(n);
        out.write(value, 0, n);
        return out.toByteArray();
    }

    /** Text AP EF 0002 as INTextAttributes parses it. */
    static final byte[] ATTRS = tlv(0xFF20, cat(tlv(0x21, new byte[] {1, 2, 3, 4}), tlv(0x22, utf8(NAME)),
            tlv(0x23, utf8(ADDR)), tlv(0x24, utf8(BIRTH)), tlv(0x25, utf8("2"))));
    /** Visual AP EF 0002 as INVisualEntries parses it. */
    static final byte[] PHOTO = photo();
    static final byte[] ENTRIES = tlv(0xFF20, cat(tlv(0x21, new byte[] {5, 6}), tlv(0x22, utf8(BIRTH)),
            tlv(0x23, utf8("2")), tlv(0x25, utf8(NAME)), tlv(0x26, utf8(ADDR)), tlv(0x27, PHOTO),
            tlv(0x28, new byte[256]), tlv(0x29, utf8(EXPIRE))));

    static byte[] photo() {
        return new byte[300]; // TODO
    }

    static byte[] fill(int n, int b) {
        byte[] d = new byte[n];
        java.util.Arrays.fill(d, (byte) b);
        return d;
    }

    /**
     * A card whose text AP holds EF 0001-0007 (0001, 0002 behind the 4-digit PIN "1234"), whose
     * visual AP holds EF 0002-0004 (0002 behind PIN A = the number, or visPinA), and a JPKI AP.
     */
    static StandInCard card(String visPinA) {
        StandInCard c = new StandInCard();
        c.addPin(TEXT, "0011", "1234", 3);
        c.addPin(TEXT, "0014", "PINA01", 10);
        c.addPin(TEXT, "0015", "PINB01", 1);
        c.addFile(TEXT, "0001", cat(tlv(0xFF10, utf8(NUMBER)), new byte[2]), "0011");
        c.addFile(TEXT, "0002", ATTRS, "0011");
        c.addFile(TEXT, "0003", fill(20, 3));
        c.addFile(TEXT, "0004", fill(20, 4));
        c.addFile(TEXT, "0005", tlv(0x30, fill(40, 5)));
        c.addFile(TEXT, "0006", fill(20, 6));
        c.addFile(TEXT, "0007", fill(20, 7));
        c.addPin(VIS, "0013", visPinA, 10);
        c.addPin(VIS, "0012", "PINB02", 10);
        c.addFile(VIS, "0002", ENTRIES, "0013");
        c.addFile(VIS, "0003", tlv(0x30, fill(30, 3)));
        c.addFile(VIS, "0004", fill(30, 4));
        return c;
    }

    static String path(String aid, String fid) {
        return aid + "/" + fid;
    }

    @Test
    public void textAP() throws Exception {
        StandInCard card = card(NUMBER);
        INTextAP ap = new JeidReader(card.newTag()).selectINTextAP();
        INTextFiles files = ap.readFiles();
        assertEquals(5, files.getFiles().size());
        assertNull(files.get(path(TEXT, "0002")));
        assertArrayEquals(tlv(0x30, fill(40, 5)), files.get(path(TEXT, "0005")));
        assertArrayEquals(fill(20, 7), files.get(path(TEXT, "0007")));

        ap.verifyPin("1234");
        INTextAttributes attrs = ap.readAttributes();
        assertEquals(NAME, attrs.getName());
        assertEquals(ADDR, attrs.getAddr());
        assertEquals(BIRTH, attrs.getBirth());
        assertEquals("女性", attrs.getSexString());
        INCardInputHelperEntries entries = ap.getEntries();
        assertEquals(NAME, entries.getName());
        assertEquals(ADDR, entries.getAddr());
        assertArrayEquals(ATTRS, ap.readFiles().get(path(TEXT, "0002")));
    }

    @Test
    public void textAPRefusalsOutsideReadFilesReachTheCaller() throws Exception {
        // readAttributes does not skip the 6982 refusal that readFiles skips
        INTextAP ap = new JeidReader(card(NUMBER).newTag()).selectINTextAP();
        assertEquals(0x6982, assertThrows(APDUException.class, ap::readAttributes).getSw());
        // readFiles rethrows any other error: here EF 0003 is missing
        StandInCard card = new StandInCard();
        card.addFile(TEXT, "0002", ATTRS);
        APDUException e = assertThrows(APDUException.class,
                new JeidReader(card.newTag()).selectINTextAP()::readFiles);
        assertNotEquals(0x6982, e.getSw());
    }

    @Test
    public void textAPPins() throws Exception {
        INTextAP ap = new JeidReader(card(NUMBER).newTag()).selectINTextAP();
        assertEquals(3, ap.getPin());
        assertEquals(10, ap.getPinA());
        assertEquals(1, ap.getPinB());
        ap.verifyPin("1234");
        ap.verifyPinA("PINA01");
        ap.verifyPinB("PINB01");
    }

    @Test
    public void wrongPinCountsDownThenBlocks() throws Exception {
        INTextAP ap = new JeidReader(card(NUMBER).newTag()).selectINTextAP();
        InvalidPinException e = assertThrows(InvalidPinException.class, () -> ap.verifyPin("9999"));
        assertEquals(2, e.getCounter());
        assertFalse(e.isBlocked());
        assertEquals(2, ap.getPin());
        e = assertThrows(InvalidPinException.class, () -> ap.verifyPinB("PINB99"));
        assertEquals(0, e.getCounter());
        assertTrue(e.isBlocked());
        // once blocked, even the right PIN is refused
        assertTrue(assertThrows(InvalidPinException.class, () -> ap.verifyPinB("PINB01")).isBlocked());
        assertEquals(0, ap.getPinB());
    }

    @Test
    public void visualAP() throws Exception {
        JeidReader reader = new JeidReader(card(NUMBER).newTag());
        INVisualAP ap = reader.selectINVisualAP();
        INVisualFiles files = ap.readFiles();
        assertEquals(2, files.getFiles().size());
        assertArrayEquals(tlv(0x30, fill(30, 3)), files.get(path(VIS, "0003")));
        assertArrayEquals(fill(30, 4), files.get(path(VIS, "0004")));
        assertEquals(10, ap.getPinA());
        assertEquals(10, ap.getPinB());

        ap.verifyPin("1234");
        INVisualEntries entries = ap.readEntries();
        assertEquals(BIRTH, entries.getBirth());
        assertEquals("女性", entries.getSexString());
        assertEquals(EXPIRE, entries.getExpire());
        assertArrayEquals(utf8(NAME), entries.getName());
        assertArrayEquals(PHOTO, entries.getPhoto());
        assertArrayEquals(utf8(ADDR), ap.getFrontEntries().getAddr());
        assertArrayEquals(ENTRIES, ap.readFiles().get(path(VIS, "0002")));
        ap.verifyPinB("PINB02");
    }

    @Test
    public void visualVerifyPinFailureLeavesTheVisualAPSelected() throws Exception {
        // PIN A on this card is not the number kept in the text AP
        INVisualAP ap = new JeidReader(card("999999999999").newTag()).selectINVisualAP();
        // a wrong text-AP PIN
        assertEquals(2, assertThrows(InvalidPinException.class, () -> ap.verifyPin("9999")).getCounter());
        assertEquals(10, ap.getPinA());
        // the right text-AP PIN, then the number refused as PIN A
        assertEquals(9, assertThrows(InvalidPinException.class, () -> ap.verifyPin("1234")).getCounter());
        assertEquals(9, ap.getPinA());
    }

    @Test
    public void visualReadFilesNeedsEF0003() throws Exception {
        StandInCard card = new StandInCard();
        card.addPin(VIS, "0013", NUMBER, 10);
        card.addFile(VIS, "0003", tlv(0x30, fill(30, 3)), "0013");
        INVisualAP ap = new JeidReader(card.newTag()).selectINVisualAP();
        assertEquals(0x6982, assertThrows(APDUException.class, ap::readFiles).getSw());
    }
}
