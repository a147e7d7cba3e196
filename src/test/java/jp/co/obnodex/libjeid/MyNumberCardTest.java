/*
 * Runs JeidReader against a StandInCard set up with the PINs and files of the My Number text,
 * visual and JPKI APs, reached through the shadowed IsoDep. data() builds the shared byte fixtures
 * once in static fields, card() lays them out by AP and file id with PINs and retry counters, and
 * each test selects an AP and checks what it reads. Files behind a PIN are refused with 0x6982
 * until that PIN is verified, so the tests call verify methods before reads that need them. Some
 * tests build a smaller StandInCard of their own to force a specific refusal or error.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.TestBytes.tlv;
import static jp.co.obnodex.libjeid.TestBytes.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.BeforeClass;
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
    /**
     * AIDs of the text, visual and JPKI APs; path joins one of them with a file id to form the
     * keys that the files maps use.
     */
    static final String TEXT = "D3921000310001010408", VIS = "D3921000310001010402";
    static final String JPKI = "D392F000260100000001";
    /**
     * Values stored on the card and expected back from each parser.
     */
    static final String NUMBER = "123456789012", NAME = "番号 花子", ADDR = "東京都千代田区1-2-3";
    static final String BIRTH = "19800102", EXPIRE = "20300102";

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Text AP EF 0002 as INTextAttributes parses it. */
    static final byte[] ATTRS = tlv(0xFF20, cat(tlv(0xDF21, new byte[] {1, 2, 3, 4}), tlv(0xDF22, utf8(NAME)),
            tlv(0xDF23, utf8(ADDR)), tlv(0xDF24, utf8(BIRTH)), tlv(0xDF25, utf8("2"))));
    /**
     * Filled once by data() before any test; card() reads them, so it only works after data() has
     * run.
     */
    static byte[] photo, entries, authCert, signCert, authCA, signCA;

    @BeforeClass
    public static void data() throws Exception {
        // Visual AP EF 0002 as INVisualEntries parses it, with a JPEG 2000 face
        photo = ImageTest.jp2(5, 3, 1, ImageTest.GREY);
        // The birth date and sex are under DF22 and DF23, the name and address under DF25 and
        // DF26, the face under DF27 and the expiry under DF29; visualAP reads each back through
        // INVisualEntries, and sex "2" is expected as 女性.
        entries = tlv(0xFF20, cat(tlv(0xDF21, new byte[] {5, 6}), tlv(0xDF22, utf8(BIRTH)), tlv(0xDF23, utf8("2")),
                tlv(0xDF25, utf8(NAME)), tlv(0xDF26, utf8(ADDR)), tlv(0xDF27, photo), tlv(0xDF28, new byte[256]),
                tlv(0xDF29, utf8(EXPIRE))));
        // JPKI: two CAs under one key; the sign certificate carries the attributes as otherNames
        KeyPair ca = TestCerts.keyPair("RSA"), user = TestCerts.keyPair("RSA");
        // Both CA certificates are self-signed with the same key pair, and that key signs both
        // user certificates.
        authCA = TestCerts.selfSigned(ca, "Auth CA");
        signCA = TestCerts.selfSigned(ca, "Sign CA");
        authCert = TestCerts.issue(user.getPublic(), "Auth", ca.getPrivate(), "Auth CA", false);
        // The six values go to OIDs .1 to .6 in this order; jpkiAP expects "2" to read as 女性 and
        // the flag strings "01000" and "001" to give the alt strings.
        signCert = TestCerts.issue(user.getPublic(), "Sign", ca.getPrivate(), "Sign CA", false,
                attributes(NAME, "01000", "2", BIRTH, ADDR, "001"));
    }

    /** A subjectAltName of otherNames 1.2.392.200149.8.5.5.1-6 (JPKIAttributes), in that order. */
    static Extension attributes(String... values) throws Exception {
        GeneralName[] names = new GeneralName[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each otherName is a SEQUENCE of the OID and an explicit [0] UTF8String; i + 1 makes
            // values[0] use arc 1.
            names[i] = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.2.392.200149.8.5.5." + (i + 1)),
                new DERTaggedObject(true, 0, new DERUTF8String(values[i]))}));
        }
        // The extension is marked non-critical and holds the DER of the GeneralNames.
        return new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded());
    }

    static byte[] fill(int n, int b) {
        byte[] d = new byte[n];
        Arrays.fill(d, (byte) b);
        return d;
    }

    /**
     * A card whose text AP holds EF 0001-0007 (0001, 0002 behind the 4-digit PIN "1234"), whose
     * visual AP holds EF 0002-0004 (0002 behind PIN A visPinA), and whose JPKI AP holds the token
     * info and four certificates (the sign certificate behind the sign password "ABCI23").
     */
    static StandInCard card(String visPinA) {
        StandInCard c = new StandInCard();
        // The last argument is the starting retry count: textAPPins expects 3, 10 and 1 for these
        // three PINs.
        c.addPin(TEXT, "0011", "1234", 3);
        c.addPin(TEXT, "0014", "PINA01", 10);
        c.addPin(TEXT, "0015", "PINB01", 1);
        // the 17 bytes INVisualAP.verifyPin reads: the number as the first TLV, then padding
        c.addFile(TEXT, "0001", cat(tlv(0xDF10, utf8(NUMBER)), new byte[2]), "0011");
        c.addFile(TEXT, "0002", ATTRS, "0011");
        c.addFile(TEXT, "0003", fill(20, 3));
        c.addFile(TEXT, "0004", fill(20, 4));
        // EF 0005 holds a complete 0x30 element, and textAP expects it back byte for byte.
        c.addFile(TEXT, "0005", tlv(0x30, fill(40, 5)));
        c.addFile(TEXT, "0006", fill(20, 6));
        c.addFile(TEXT, "0007", fill(20, 7));
        c.addPin(VIS, "0013", visPinA, 10);
        c.addPin(VIS, "0012", "PINB02", 10);
        c.addFile(VIS, "0002", entries, "0013");
        c.addFile(VIS, "0003", tlv(0x30, fill(30, 3)));
        c.addFile(VIS, "0004", fill(30, 4));
        c.addPin(JPKI, "0018", "1234", 3);
        c.addPin(JPKI, "001B", "ABCI23", 5);
        // %-32s pads the token name with spaces to 32 characters; jpkiAP expects getTokenInfo to
        // return the name without that padding.
        c.addFile(JPKI, "0006", utf8(String.format("%-32s", "STAND-IN JPKI TOKEN")));
        // certificate EFs are longer than the DER they hold
        c.addFile(JPKI, "000A", cat(authCert, fill(16, 0xff)));
        c.addFile(JPKI, "0001", cat(signCert, fill(16, 0xff)), "001B");
        c.addFile(JPKI, "000B", cat(authCA, fill(16, 0xff)));
        c.addFile(JPKI, "0002", cat(signCA, fill(16, 0xff)));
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
        // Of the seven text EFs, 0001 and 0002 are refused before the PIN, so readFiles skips them
        // and returns five, and 0002 is absent.
        assertEquals(5, files.getFiles().size());
        assertNull(files.get(path(TEXT, "0002")));
        assertArrayEquals(tlv(0x30, fill(40, 5)), files.get(path(TEXT, "0005")));
        assertArrayEquals(fill(20, 7), files.get(path(TEXT, "0007")));

        // After verifyPin the PIN-protected files become readable, so the second readFiles call at
        // the end returns EF 0002 as stored.
        ap.verifyPin("1234");
        INTextAttributes attrs = ap.readAttributes();
        assertEquals(NAME, attrs.getName());
        assertEquals(ADDR, attrs.getAddr());
        assertEquals(BIRTH, attrs.getBirth());
        assertEquals("女性", attrs.getSexString());
        INCardInputHelperEntries helper = ap.getEntries();
        assertEquals(NAME, helper.getName());
        assertEquals(ADDR, helper.getAddr());
        assertArrayEquals(ATTRS, ap.readFiles().get(path(TEXT, "0002")));
    }

    @Test
    public void textAPRefusalsOutsideReadFilesReachTheCaller() throws Exception {
        // readAttributes does not skip the 6982 refusal that readFiles skips
        INTextAP ap = new JeidReader(card(NUMBER).newTag()).selectINTextAP();
        // Without a verified PIN the 0x6982 from EF 0002 reaches the caller as an APDUException.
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
        // Each getter reports the remaining tries, which equal the counts given to addPin while
        // nothing has failed.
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
        // A wrong PIN lowers the count from 3 to 2 without blocking; PIN B starts at 1, so one
        // wrong try leaves 0 and blocks it.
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
        // verifyPin here takes the text-AP PIN; visualVerifyPinFailureLeavesTheVisualAPSelected
        // shows that it then checks the number against PIN A.
        INVisualAP ap = reader.selectINVisualAP();
        INVisualFiles files = ap.readFiles();
        // EF 0002 is behind PIN A, so only 0003 and 0004 are read before verifyPin.
        assertEquals(2, files.getFiles().size());
        assertArrayEquals(tlv(0x30, fill(30, 3)), files.get(path(VIS, "0003")));
        assertArrayEquals(fill(30, 4), files.get(path(VIS, "0004")));
        assertEquals(10, ap.getPinA());
        assertEquals(10, ap.getPinB());

        ap.verifyPin("1234");
        INVisualEntries read = ap.readEntries();
        assertEquals(BIRTH, read.getBirth());
        assertEquals("女性", read.getSexString());
        assertEquals(EXPIRE, read.getExpire());
        assertArrayEquals(utf8(NAME), read.getName());
        assertArrayEquals(photo, read.getPhoto());
        // getFrontEntries returns the address as stored UTF-8 bytes, not as a String.
        assertArrayEquals(utf8(ADDR), ap.getFrontEntries().getAddr());
        assertArrayEquals(entries, ap.readFiles().get(path(VIS, "0002")));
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
        // This card has no EF 0004, and its EF 0003 is behind PIN A; readFiles gives back that
        // refusal as a 0x6982 APDUException instead of skipping the file.
        StandInCard card = new StandInCard();
        card.addPin(VIS, "0013", NUMBER, 10);
        card.addFile(VIS, "0003", tlv(0x30, fill(30, 3)), "0013");
        INVisualAP ap = new JeidReader(card.newTag()).selectINVisualAP();
        assertEquals(0x6982, assertThrows(APDUException.class, ap::readFiles).getSw());
    }

    @Test
    public void jpkiAP() throws Exception {
        JPKIAP ap = new JeidReader(card(NUMBER).newTag()).selectJPKIAP();
        assertEquals("STAND-IN JPKI TOKEN", ap.getTokenInfo());
        // Counters of 3 and 5 match the addPin calls for 0018 and 001B.
        assertEquals(3, ap.getAuthPin());
        assertEquals(5, ap.getSignPin());
        ap.verifyAuthPin("1234");
        ap.verifySignPin("abci23"); // upper-cased before it is sent
        JPKICertificate auth = ap.getAuthCert();
        assertArrayEquals(authCert, auth.getX509Certificate().getEncoded());
        assertNull(auth.getAttributes()); // no subjectAltName
        assertArrayEquals(authCA, ap.getAuthCACert().getX509Certificate().getEncoded());
        assertArrayEquals(signCA, ap.getSignCACert().getX509Certificate().getEncoded());
        JPKICertificate sign = ap.getSignCert();
        assertArrayEquals(signCert, sign.getX509Certificate().getEncoded());
        JPKIAttributes attrs = sign.getAttributes();
        assertEquals(NAME, attrs.getName());
        // The expected alt strings pick the characters flagged '1': position 1 of "01000" marks 号
        // in the name, and position 2 of "001" marks 都 in the address.
        assertEquals("「号」", attrs.getNameAltString());
        assertEquals("女性", attrs.getSexString());
        assertEquals(BIRTH, attrs.getBirth());
        assertEquals(ADDR, attrs.getAddr());
        assertEquals("「都」", attrs.getAddrAltString());
    }

    @Test
    public void jpkiSignCertNeedsTheSignPassword() throws Exception {
        JPKIAP ap = new JeidReader(card(NUMBER).newTag()).selectJPKIAP();
        // Reading the sign certificate before the password is verified fails with 0x6982.
        assertEquals(0x6982, assertThrows(APDUException.class, ap::getSignCert).getSw());
        // A wrong password lowers the sign counter from 5 to 4.
        assertEquals(4, assertThrows(InvalidPinException.class, () -> ap.verifySignPin("abc124")).getCounter());
        // A Turkish default locale upper-cases i to a dotted capital; the password stays ASCII.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ap.verifySignPin("abci23");
        } finally {
            Locale.setDefault(locale);
        }
        // The counter is back at 5 after the correct password, so a successful verify resets it.
        assertEquals(5, ap.getSignPin());
    }
}
