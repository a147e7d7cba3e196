/*
 * Builds J11 DLFiles and J12 INDLFiles maps from hand-made TLVs and round-trips them through dump
 * and load. It then checks the parsed entries, era dates, external character markers, common data,
 * PIN setting and changed entries. The J11 signature is verified against a certificate registered
 * in the static DLCA.certs map, which clearCA empties after each test so no certificate leaks into
 * another test. Missing files, malformed JIS text and a truncated J12 signature file must raise
 * the exceptions asserted.
 */
package jp.co.obnodex.libjeid.dl;

import static jp.co.obnodex.libjeid.TestBytes.tlv;
import static jp.co.obnodex.libjeid.TestBytes.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;

import jp.co.obnodex.libjeid.TestCerts;
import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

/** J11 driver licence files (without images) and J12 My Number driver licence files. */
public class DriverLicenseFilesTest {
    /**
     * File keys are the DF AID followed by the file ID; files outside a DF use the bare ID, such
     * as "2F01".
     */
    static final String DF = "A00000023101/", INDL = "A0000002310600000000000000000000/";

    static byte[] a(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** JIS X 0208 row/cell bytes: ISO-2022-JP without its escape sequences. */
    static byte[] jis(String s) throws IOException {
        // For text made only of JIS X 0208 characters, ISO-2022-JP adds a 3-byte escape at each
        // end; "子" encodes to 8 bytes and keeps its 2 middle ones.
        byte[] b = s.getBytes("ISO-2022-JP");
        return Arrays.copyOfRange(b, 3, b.length - 3);
    }

    /** RSA with PKCS#1 type 1 padding over the bare SHA-256 digest, as DriverLicenseSignature.verify decrypts it. */
    static byte[] sign(KeyPair kp, byte[] data) throws Exception {
        // Encrypting the raw 32-byte digest with the private key gives type 1 padding without a
        // DigestInfo, which SHA256withRSA through Signature would add.
        Cipher c = Cipher.getInstance("RSA/NONE/PKCS1Padding", new BouncyCastleProvider());
        c.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
        return c.doFinal(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @After
    public void clearCA() {
        // DLCA.certs is static, so a certificate put in by one test would otherwise stay for the
        // next.
        DLCA.certs.clear();
    }

    @Test
    public void driverLicenseFiles() throws Exception {
        // FF FA between two JIS characters is an external character, which the assertions expect
        // as 【※欠】 in text and HTML and as image/x-missing in JSON. Birth date "3560102" reads as
        // 昭和56年01月02日 and category date "4300101" as 平成30年01月01日.
        byte[] ef1 = cat(tlv(1, 0x12, cat(jis("運転"), new byte[] {(byte) 0xFF, (byte) 0xFA}, jis("子"))),
                tlv(1, 0x13, jis("ウンテン")), tlv(1, 0x16, a("3560102")),
                tlv(1, 0x17, jis("東京都千代田区霞が関二丁目")), tlv(1, 0x1B, a("5110201")),
                tlv(1, 0x1C, jis("眼鏡等")), tlv(1, 0x1D, new byte[0]), tlv(1, 0x20, jis("東京都公安委員会")),
                tlv(1, 0x21, a("123456789012")), tlv(1, 0x22, a("4300101")), tlv(1, 0x26, a("0000000")));
        byte[] ef2 = tlv(1, 0x41, jis("東京都千代田区"));
        // Full-width digits "５０１０２０３" give the change date 令和01年02月03日; the same record is used
        // for both 63 and 73, so new name and new address read alike.
        byte[] change = cat(new byte[] {0}, jis("５０１０２０３"), jis("新氏名"), jis("東京都公安"));
        KeyPair kp = TestCerts.keyPair("RSA");
        byte[] ski = TestCerts.ski(kp.getPublic());
        DLFiles files = new DLFiles();
        files.put("2F01", cat(tlv(1, 0x45, cat(a("008"), Hex.decode("20190401 20290501"))),
                tlv(1, 0x46, new byte[] {1, 2})));
        // A 0 under tag 05 reads as no PIN set; INDL file 001A with 1 below reads as set.
        files.put("000A", tlv(1, 0x05, new byte[] {0}));
        files.put(DF + "0001", ef1);
        files.put(DF + "0002", ef2);
        files.put(DF + "0003", new byte[0]);
        // EF0004's first TLV (50, 11) gives 追記の有無 true, while EF0006's (AA, 0) gives false.
        files.put(DF + "0004", cat(tlv(1, 0x50, new byte[] {0x11}), tlv(1, 0x63, change), tlv(1, 0x73, change)));
        files.put(DF + "0005", tlv(1, 0xA0, new byte[] {0}));
        files.put(DF + "0006", cat(tlv(1, 0xAA, new byte[] {0}), tlv(1, 0xAB, change)));
        // The 128-byte signature takes the one-byte long length 81 80.
        files.put(DF + "0007", cat(tlv(1, 0xB1, sign(kp, cat(ef1, ef2))), tlv(1, 0xB6, ski)));
        // Parsing runs on the loaded dump, so the checks cover the serialized form as well.
        DLFiles back = DLFiles.load(files.dump());

        String common = back.getCommonData().toString();
        assertTrue(common, common.contains("仕様書バージョン番号: 008\n  交付年月日: 20190401\n  有効期間の末日: 20290501"));
        assertFalse(back.getPinSetting().isPinSet());
        DriverLicenseEntries e = back.getEntries();
        assertEquals("運転【※欠】子", e.getName().toString());
        assertEquals("運転【※欠】子", e.getName().toHTML());
        assertTrue(e.getName().toJSON().endsWith("{\"type\":\"image/x-missing\"},{\"type\":\"text/plain\",\"value\":\"子\"}]"));
        assertEquals("昭和56年01月02日", e.getBirthDate().toString());
        Calendar birth = Calendar.getInstance();
        // 昭和56 converts to 1981 when the era date becomes a Date.
        birth.setTime(e.getBirthDate().toDate());
        assertEquals(1981, birth.get(Calendar.YEAR));
        assertEquals(Collections.singletonList("眼鏡等"), e.getConditions());
        assertEquals("免許の年月日(二・小・原): 平成30年01月01日", e.getCategory(0x22).toString());
        e.getCategory(0x26).getDate().toDate(); // the blank date stays blank
        assertFalse(e.getCategory(0x26).isLicensed());
        assertTrue(e.toString().contains("  住所: 東京都千代田区霞が関二丁目\n"));
        assertTrue(e.toString().contains("  免許証の番号: 123456789012\n"));
        assertEquals("東京都千代田区", back.getRegisteredDomicile().getRegisteredDomicile().toString());
        assertEquals("DriverLicenseChangedEntries:\n  追記の有無: true\n  新氏名: 令和01年02月03日/新氏名/東京都公安\n"
                + "  新住所: 令和01年02月03日/新氏名/東京都公安\n",
                back.getChangedEntries().toString());
        // Without the change flag the entries are left out of the text.
        assertEquals("DriverLicenseChangedEntries:\n  追記の有無: false\n",
                back.getChangedRegisteredDomicile().toString());

        DriverLicenseSignature sig = back.getSignature();
        // The certificate is registered as Base64 DER under the hex subject key identifier with no
        // separator, the value file 0007 carries under tag B6.
        DLCA.certs.put(Hex.encode(ski, ""), Base64.encodeBytes(TestCerts.selfSigned(kp, "DL")));
        sig.initVerify();
        sig.update(ef1);
        sig.update(ef2);
        assertTrue(sig.verify());
        // A digest over ef1 alone differs from the signed ef1 followed by ef2, so verification
        // fails.
        sig.initVerify();
        sig.update(ef1);
        assertFalse(sig.verify());
        DLCA.certs.clear();
        // With no registered certificate, initVerify cannot find the signer and throws
        // CertificateException.
        assertThrows(CertificateException.class, sig::initVerify);

        // Entries, domicile and changes all need both external character files.
        back.getFiles().remove(DF + "0005");
        // With file 0005 gone, getEntries fails with FileNotFoundException and that exact message.
        assertEquals("file ef5 not found", assertThrows(FileNotFoundException.class, back::getEntries).getMessage());
    }

    @Test
    public void dlStringRules() throws Exception {
        // FF F1 shows in text as a numbered marker, whereas FF FA above showed as 【※欠】 even in
        // toString.
        DLString ext = new DLString(new byte[] {(byte) 0xFF, (byte) 0xF1});
        assertEquals("【※１】", ext.toString());
        assertTrue(ext.hasExtChars());
        // Without external character patterns the HTML shows it as missing.
        assertEquals("【※欠】", ext.toHTML());
        // Three bytes leave half a two-byte character, which is refused.
        assertThrows(IOException.class, () -> new DLString(new byte[] {0x30, 0x21, 0x30}));
        // Row 0x2F is unassigned in JIS X 0208.
        assertEquals("invalid jis: 2F21",
                assertThrows(IOException.class, () -> new DLString(new byte[] {0x2F, 0x21})).getMessage());
    }

    @Test
    public void indlFiles() throws Exception {
        // Two-byte tags are written even when the value fits in one byte, as 00 C4 below.
        byte[] sigFile = cat(tlv(2, 0x108, new byte[] {9, 9}), tlv(2, 0x109, a("01")), tlv(2, 0x10b, a("CN=CA")),
                tlv(2, 0x10d, new byte[] {1, 2, 3, 4}));
        INDLFiles files = new INDLFiles();
        files.put(INDL + "001A", tlv(1, 0x05, new byte[] {1}));
        files.put(INDL + "001B", cat(tlv(2, 0xC4, jis("ゴールド")), tlv(2, 0xC5, a("5070101")),
                tlv(2, 0xC6, jis("眼鏡等")), tlv(2, 0xE7, a("987654321098")), tlv(2, 0xE9, a("4300101")),
                tlv(2, 0xED, a("0")), tlv(2, 0xEE, a("1")), tlv(2, 0x107, new byte[] {1, 2, 3})));
        files.put(INDL + "001C", sigFile);
        INDLFiles back = INDLFiles.load(files.dump());

        assertTrue(back.getPinSetting().isPinSet());
        INDLEntries e = back.getEntries();
        assertEquals("ゴールド", e.getColorClass());
        assertEquals("令和07年01月01日", e.getExpireDate().toString());
        assertEquals(Collections.singletonList("眼鏡等"), e.getConditions());
        assertEquals("987654321098", e.getLicenseNumber());
        assertEquals(3, e.getCategories().size());
        assertEquals("免許の年月日(二・小・原): 平成30年01月01日", e.getCategory(0xE9).toString());
        assertEquals("免許の種別(普通): true", e.getCategory(0xED).toString());
        assertFalse(e.getCategory(0xEE).isLicensed());
        // toString lists only the licensed categories.
        assertFalse(e.toString().contains("大特"));
        assertArrayEquals(new byte[] {1, 2, 3}, e.getPhoto().getEncoded());

        INDLSignature sig = back.getSignature();
        assertArrayEquals(new byte[] {9, 9}, sig.getSignature());
        assertEquals("01", sig.getSerial());
        assertEquals("CN=CA", sig.getIssuer());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, sig.getSubjectKeyIdentifier());
        // The subject key identifier (tag 10D) is required.
        assertThrows(IOException.class, () -> new INDLSignature(Arrays.copyOf(sigFile, sigFile.length - 7)));
    }
}
