/*
 * Checks that each card file container survives dump and load, that RC2Files getters and RC2Code
 * lookups decode a hand-built second-generation card, and that RC and RC2 signatures verify their
 * certificates against trust anchors added while the test runs. Card files are built from the tlv
 * and cat helpers, dumped, loaded back, and only the loaded copy is read. The anchor lists are
 * static and shared by the tests, so clearAnchors empties them after each test.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.TestBytes.tlv;
import static jp.co.obnodex.libjeid.TestBytes.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Date;

import com.upokecenter.cbor.CBORObject;

import org.junit.After;
import org.junit.Test;

import jp.co.obnodex.libjeid.dl.DLFiles;
import jp.co.obnodex.libjeid.dl.INDLFiles;
import jp.co.obnodex.libjeid.in.INTextFiles;
import jp.co.obnodex.libjeid.in.INVisualFiles;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.rc2.RC2CardEntries;
import jp.co.obnodex.libjeid.rc2.RC2Code;
import jp.co.obnodex.libjeid.rc2.RC2Files;
import jp.co.obnodex.libjeid.rc2.RC2Signature;
import jp.co.obnodex.libjeid.util.Base64;

/** J8 dump/load of every *Files class; J10 RC2Files getters and RC2Code; J9/J10 verifyCertificate. */
public class FilesTest {
    /**
     * Path prefixes that take a four-digit file id, as in DF1 + "0001" for the card number file.
     */
    static final String DF1 = "D392F0004F0200000000000000000000/", DF2 = "D392F0004F0300000000000000000000/";

    /**
     * Text fields become TLV values through this; every string used is ASCII, so each character is
     * one byte.
     */
    static byte[] a(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Without this, anchors added by one verify test would still be there when the other starts,
     * and its first assertFalse could then fail, depending on test order.
     */
    @After
    public void clearAnchors() {
        TrustAnchors.rcCerts.clear();
        TrustAnchors.rc2Certs.clear();
    }

    @Test
    public void dumpAndLoadKeepFilesDateAndDigest() throws Exception {
        Class<?>[] types = {INTextFiles.class, INVisualFiles.class, RCFiles.class, RC2Files.class, DLFiles.class,
            INDLFiles.class};
        Date date = new Date(1700000000000L);
        for (Class<?> type : types) {
            CardFiles files = (CardFiles) type.getDeclaredConstructor().newInstance();
            files.put("000A", new byte[] {1, 2});
            files.put("A0000002310600000000000000000000/001B", new byte[300]);
            files.setReadDate(date);
            // The digest is computed before dump so the loaded copy has one to compare.
            files.updateSha256Digest();
            byte[] dump = (byte[]) type.getMethod("dump").invoke(files);
            CardFiles back = (CardFiles) type.getMethod("load", byte[].class).invoke(null, (Object) dump);
            assertSame(type, back.getClass());
            assertEquals(files.getFiles().keySet(), back.getFiles().keySet());
            assertArrayEquals(new byte[300], back.get("A0000002310600000000000000000000/001B"));
            // The class name as message shows which container lost the date.
            assertEquals(type.getName(), date, back.getReadDate());
            assertArrayEquals(files.getSha256Digest(), back.getSha256Digest());
        }
    }

    @Test
    public void loadWithoutHeaderAndWithWrongVersion() throws Exception {
        CBORObject fileMap = CBORObject.NewMap().Add("000A", new byte[] {7});
        // A map holding only "/" with no "#" header still loads, and the digest is then null.
        RCFiles noHeader = RCFiles.load(CBORObject.NewMap().Add("/", fileMap).EncodeToBytes());
        assertArrayEquals(new byte[] {7}, noHeader.get("000A"));
        assertNull(noHeader.getSha256Digest());

        CBORObject obj = CBORObject.DecodeFromBytes(noHeader.dump());
        // dump writes its header under "#", so changing VERSION there makes load reject the data
        // with the message checked below.
        obj.get("#").Set("VERSION", 3);
        IOException e = assertThrows(IOException.class, () -> RCFiles.load(obj.EncodeToBytes()));
        assertEquals("VERSION is not 2", e.getMessage());
    }

    @Test
    public void rc2FilesGetters() throws Exception {
        RC2Files files = new RC2Files();
        files.put("000B", tlv(0xC0, a("1.00")));
        files.put("000A", tlv(0xC1, a("05")));
        files.put(DF1 + "0001", tlv(0xC2, a("AB12345678CD")));
        // Ten TLVs, tags 0x05 to 0x0e; the names expected below are lookups of these codes, e.g.
        // "2" gives 女 and "USA" gives 米国.
        files.put(DF1 + "0003", cat(tlv(0x05, a("20300101")), tlv(0x06, a("19900203")), tlv(0x07, a("2")),
                tlv(0x08, a("USA")), tlv(0x09, a("T410103000")), tlv(0x0a, a("C3")), tlv(0x0b, a("20240101")),
                tlv(0x0c, a("9")), tlv(0x0d, a("20250401")), tlv(0x0e, a("0103"))));
        // The face image's 200 bytes take the one-byte long length 81 C8.
        files.put(DF1 + "0004", cat(tlv(0x10, new byte[] {1, 2}), tlv(0x11, new byte[200])));
        files.put(DF2 + "0003", tlv(0x19, a("1")));
        RC2Files back = RC2Files.load(files.dump());

        assertEquals("1.00", back.getCommonData().getVersion());
        assertEquals("第2世代在留カード", back.getCardType().getTypeName());
        assertEquals("AB12345678CD", back.getCardNumber().getNumber());
        RC2CardEntries e = back.getCardEntries();
        assertEquals("19900203", e.getBirthDate());
        assertEquals("女", e.getSexName());
        assertEquals("米国", e.getNationalityName());
        assertEquals("留学（１年３月）", e.getResidenceStatusName());
        assertEquals("在留資格変更許可（東京出入国在留管理局長）", e.getPermissionTypeName());
        assertEquals("１年３月", e.getStayPeriodName());
        assertEquals("就労不可", e.getWorkRestrictionName());
        assertArrayEquals(new byte[] {1, 2}, back.getNameImage().getData());
        // All 200 bytes come back, so the long-form length was read.
        assertEquals(200, back.getFaceImage().getData().length);
        assertEquals("出入国在留管理庁長官が記録", back.getOthers().getCommissionerEntryName());
        // DF2 EF0001/0002 are optional (only type "05" cards have them): absent they give null.
        assertNull(back.getPermission());
        assertNull(back.getUpdateStatus());
        // No DF2 signature file was put, so this getter throws instead of returning null.
        assertThrows(FileNotFoundException.class, back::getSignature);
    }

    @Test
    public void rc2CodeLookups() {
        // Surrounding spaces are ignored but case is not: " GBD " matches while "usa" does not.
        assertEquals("英国", RC2Code.nationalityName(" GBD "));
        assertNull(RC2Code.nationalityName("usa"));
        assertEquals("永住者", RC2Code.residenceStatusName("X14"));
        assertEquals("教授", RC2Code.residenceStatusName("T030000000"));
        // A status code that is too short or ends in a letter gives null.
        assertNull(RC2Code.residenceStatusName("T0301"));
        assertNull(RC2Code.residenceStatusName("T03010200X"));
        assertEquals("無期限", RC2Code.stayPeriodName("0000"));
        // Both "0000" and the three-digit "090" are known, while a five-digit code is not.
        assertEquals("９０日", RC2Code.stayPeriodName("090"));
        assertNull(RC2Code.stayPeriodName("12345"));
        assertNull(RC2Code.permissionTypeName("ZZ"));
    }

    @Test
    public void rc2VerifyCertificateAgainstTrustAnchors() throws Exception {
        KeyPair ca = TestCerts.keyPair("EC"), card = TestCerts.keyPair("EC");
        byte[] caCert = TestCerts.selfSigned(ca, "RC2 CA");
        byte[] cardCert = TestCerts.issue(card.getPublic(), "RC2 card", ca.getPrivate(), "RC2 CA", false);
        // Tag 0x1C holds 64 zero bytes and 0x1D the card certificate; only the certificate is used
        // by verifyCertificate.
        RC2Signature sig = new RC2Signature(cat(tlv(0x1C, new byte[64]), tlv(0x1D, cardCert)));
        ValidationParameters param = new ValidationParameters();

        // With no anchors loaded nothing can match the issuer.
        assertFalse(sig.verifyCertificate(param));
        // Same name and key but without basicConstraints cA: not accepted as a CA.
        TrustAnchors.rc2Certs.add(Base64.encodeBytes(
                TestCerts.issue(ca.getPublic(), "RC2 CA", ca.getPrivate(), "RC2 CA", false)));
        assertFalse(sig.verifyCertificate(param));
        TrustAnchors.rc2Certs.add(Base64.encodeBytes(caCert));
        assertTrue(sig.verifyCertificate(param));
        // A date ten days earlier lies outside the card certificate's validity, so the check fails
        // even with the right anchor.
        param.setDate(new Date(System.currentTimeMillis() - 10 * 86400000L));
        assertFalse(sig.verifyCertificate(param));
    }

    @Test
    public void rcVerifyCertificateAgainstTrustAnchors() throws Exception {
        KeyPair ca = TestCerts.keyPair("RSA"), other = TestCerts.keyPair("RSA"), card = TestCerts.keyPair("RSA");
        byte[] cardCert = TestCerts.issue(card.getPublic(), "RC card", ca.getPrivate(), "RC CA", false);
        // Tag 0x1A holds a 256-byte zero checkcode and 0x1B the RSA card certificate.
        RCSignature sig = new RCSignature(cat(tlv(0x1A, new byte[256]), tlv(0x1B, cardCert)));
        ValidationParameters param = new ValidationParameters();

        assertFalse(sig.verifyCertificate(param));
        // An anchor with the issuer's name but another key does not verify.
        TrustAnchors.rcCerts.add(Base64.encodeBytes(TestCerts.selfSigned(other, "RC CA")));
        // The subject matches the issuer, but the RSA signature check with the other key fails.
        assertFalse(sig.verifyCertificate(param));
        // The loop goes on past an anchor whose key fails, so adding the right one after it gives
        // true.
        TrustAnchors.rcCerts.add(Base64.encodeBytes(TestCerts.selfSigned(ca, "RC CA")));
        assertTrue(sig.verifyCertificate(param));
    }
}
