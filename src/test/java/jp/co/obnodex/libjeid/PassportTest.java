/*
 * Covers the ePassport side of the library: PACE key agreement against a StandInPaceChip, PACE
 * refusing card-access data it cannot use, and parsing of EF.COM and data groups 1, 2, 11, 14 and
 * 15. The PACE test writes EF 011C with a PACEInfo whose parameter id varies per run, reads it
 * back through JeidReader, builds PACE from it, and starts the session. The chip always holds the
 * right MRZ while the terminal uses the MRZ of the run, so a wrong MRZ fails during the protocol
 * instead of at setup.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.TestBytes.cat;
import static jp.co.obnodex.libjeid.TestBytes.tlv;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import jp.co.obnodex.libjeid.ep.*;
import jp.co.obnodex.libjeid.standin.ShadowStandInIsoDep;
import jp.co.obnodex.libjeid.standin.StandInCard;
import jp.co.obnodex.libjeid.standin.StandInPaceChip;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.ASN1Integer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class PassportTest {
    private static final String MRZ = "P<JPNYAMADA<<TARO<<<<<<<<<<<<<<<<<<<<<<<<<<<"
        + "TK00000014JPN8001014M3001019<<<<<<<<<<<<<<04";
    // SecurityInfos: PACEInfo (id-PACE-ECDH-GM-AES-CBC-CMAC-256, version 2, parameter id),
    // ChipAuthenticationInfo (id-CA-ECDH-AES-CBC-CMAC-256, version 1, key id 7) and
    // TerminalAuthenticationInfo (version 1, no optional data).
    private static final String PACE_INFO = "3012 060A 04007F00070202040204 020102 0201";
    /**
     * CA_INFO is also reused by the PACE tests after PACEInfo and in DG14, where TA_INFO joins it.
     */
    private static final String CA_INFO = "3012 060A 04007F00070202030204 020101 020107";
    private static final String TA_INFO = "300D 0608 04007F0007020202 020101";

    /**
     * Joins the info hex strings and wraps them in a 0x31 SET, the shape EPCardAccess parses.
     */
    private static EPCardAccess cardAccess(String... infos) throws IOException {
        return new EPCardAccess(tlv(0x31, Hex.decode(String.join("", infos))));
    }

    @Test
    public void paceAgreesWithChipAndWrongMrzFailsAtTokenCheck() throws Exception {
        // Kseed from the document number, birth and expiry dates with their check digits
        // (ICAO 9303 part 11 worked example: SHA-1 of "L898902C<369080619406236").
        assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAEDF477565", Hex.encode(new EPMRZ(
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
            + "L898902C<3UTO6908061F9406236ZE184226B<<<<<14").getPACEKseed()));
        // Standardized parameter ids 12 (secp256r1) and 13 (brainpoolP256r1), then a wrong MRZ.
        Object[][] runs = { { MRZ, 12, "secp256r1" }, { MRZ, 13, "brainpoolP256r1" },
                            { MRZ.replace("TK00000014", "TK00000022"), 12, "secp256r1" } };
        // PACE_INFO ends in a one-byte INTEGER header, so %02X supplies the parameter id: 12
        // becomes 0C and 13 becomes 0D.
        for (Object[] run : runs) {
            String mrz = (String) run[0];
            StandInCard card = new StandInCard();
            card.addFile(null, "011C", tlv(0x31, Hex.decode(
                PACE_INFO + String.format("%02X", run[1]) + CA_INFO)));
            // The chip is always built from the correct MRZ; only the terminal's key changes per
            // run.
            StandInPaceChip chip = new StandInPaceChip(MRZ, (Integer) run[1], (String) run[2]);
            card.setPaceChip(chip);
            JeidReader reader = new JeidReader(card.newTag());
            reader.selectEF("011C");
            // The card-access file is read back from the card, not parsed from the fixture
            // directly, so EF selection and READ BINARY are exercised too.
            EPCardAccess access = new EPCardAccess(reader.readBinary(256));
            PACE pace = PACE.fromCardAccess(reader, new PACEKey(new EPMRZ(mrz)), access);
            if (mrz.equals(MRZ)) {
                PACESession session = pace.start();
                assertArrayEquals(chip.getKSenc(), session.getKSenc());
                assertArrayEquals(chip.getKSmac(), session.getKSmac());
                // Both sides must derive the same session keys; 32 bytes is an AES-256 key,
                // matching the cipher in PACEInfo.
                assertEquals(32, session.getKSenc().length);
            } else {
                // Another document number gives another Kπ: the chip refuses the terminal's token.
                APDUException e = assertThrows(APDUException.class, pace::start);
                // The wrong MRZ is caught when the chip checks the terminal's token, which it
                // rejects with status 0x6300.
                assertEquals(0x6300, e.getSw());
                // The chip leaves its session key null, because it never completed the protocol.
                assertNull(chip.getKSenc());
            }
        }
    }

    @Test
    public void paceRefusesCardAccessWithoutUsablePACEInfo() throws Exception {
        PACEKey key = new PACEKey(new EPMRZ(MRZ));
        Map<String, EPCardAccess> cases = new HashMap<>();
        cases.put("PACEInfo not found", cardAccess(CA_INFO));
        // The trailing 63 makes the parameter id 0x63, which is 99, and the error message must
        // start with that number.
        cases.put("unsupported standardized domain parameter: 99", cardAccess(PACE_INFO + "63"));
        for (Map.Entry<String, EPCardAccess> c : cases.entrySet()) {
            IOException e = assertThrows(IOException.class,
                                         () -> PACE.fromCardAccess(null, key, c.getValue()));
            assertTrue(e.getMessage(), e.getMessage().startsWith(c.getKey()));
        }
    }

    @Test
    public void dataGroupsParse() throws Exception {
        // EF.COM under tag 0x60: LDS version in 5F01, Unicode version in 5F36 and the tag list in
        // 5C, each returned as stored.
        EPCommonData com = new EPCommonData(tlv(0x60, cat(
            tlv(0x5F01, "0107".getBytes()), tlv(0x5F36, "040000".getBytes()),
            tlv(0x5C, Hex.decode("61756E6F")))));
        assertEquals("0107", com.getLDSVersion());
        assertEquals("040000", com.getUnicodeVersion());
        assertArrayEquals(Hex.decode("61756E6F"), com.getTagList());

        EPDataGroup1 dg1 = new EPDataGroup1(
            tlv(0x61, tlv(0x5F1F, MRZ.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(MRZ, dg1.getMRZ());

        // Biometric data block: a 46-byte facial record header, then the image.
        byte[] jpeg = Hex.decode("FFD8FFE0FFD9");
        // DG2 nests the biometric group template, its record count, the biometric template and a
        // header with a one-byte element; getFaceJpeg must skip the 46-byte facial record header
        // inside 5F2E and return only the JPEG.
        EPDataGroup2 dg2 = new EPDataGroup2(tlv(0x75, tlv(0x7F61, cat(
            tlv(0x02, new byte[] { 1 }), tlv(0x7F60, cat(
                tlv(0xA1, tlv(0x81, new byte[] { 2 })),
                tlv(0x5F2E, cat(new byte[46], jpeg))))))));
        assertArrayEquals(jpeg, dg2.getFaceJpeg());

        byte[] dg11 = tlv(0x6B, tlv(0x5F0E, "YAMADA<<TARO".getBytes()));
        // DG11 is checked only for getEncoded returning the input bytes.
        assertArrayEquals(dg11, new EPDataGroup11(dg11).getEncoded());

        EPDataGroup14 dg14 = new EPDataGroup14(
            tlv(0x6E, tlv(0x31, Hex.decode(CA_INFO + TA_INFO))));
        Map<String, Object> infos = new HashMap<>();
        // Maps each protocol OID to its optional data: the Chip Authentication info carries key id
        // 7, and the Terminal Authentication info has none, so its entry is present but null.
        for (EPSecurityInfo info : dg14.getSecurityInfos()) {
            infos.put(info.getProtocol().getId(), info.getOptionalData());
        }
        assertEquals(2, infos.size());
        assertEquals(new ASN1Integer(7), infos.get("0.4.0.127.0.7.2.2.3.2.4"));
        assertTrue(infos.containsKey("0.4.0.127.0.7.2.2.2"));
        assertNull(infos.get("0.4.0.127.0.7.2.2.2"));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        // DG15 holds a DER SubjectPublicKeyInfo, so a fresh P-256 key must come back with
        // identical encoding.
        byte[] spki = kpg.generateKeyPair().getPublic().getEncoded();
        EPDataGroup15 dg15 = new EPDataGroup15(tlv(0x6F, spki));
        assertArrayEquals(spki, dg15.getPublicKey().getEncoded());
    }
}
