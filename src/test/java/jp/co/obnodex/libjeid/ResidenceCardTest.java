/*
 * Drives ResidenceCardAP (1st generation) and ResidenceCard2AP (2nd generation) through a
 * JeidReader over a tag from a StandInCard that SampleCards fills, with Robolectric routing the
 * tag through ShadowStandInIsoDep. The tests check which files readFiles returns before and after
 * startAC with the card number key, compare parsed values with SampleCards' constants, and check
 * the signature over the TIFF and photo. They also check that a wrong number raises
 * InvalidACKeyException, a DF1 read without access control fails with 6982, and a corrupted card
 * MAC surfaces as an IOException. Every test builds its own card and reader, so no card state
 * carries between tests.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.SampleCards.DF1;
import static jp.co.obnodex.libjeid.SampleCards.DF2;
import static jp.co.obnodex.libjeid.SampleCards.DF3;
import static jp.co.obnodex.libjeid.SampleCards.NUMBER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.obnodex.libjeid.rc.RCAddress;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.rc2.RC2Files;
import jp.co.obnodex.libjeid.standin.ShadowStandInIsoDep;
import jp.co.obnodex.libjeid.standin.StandInCard;

/** Residence cards (J5 1st generation, J6 2nd generation) through JeidReader and the stand-in card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class ResidenceCardTest {

  /**
   * Each call wraps a fresh tag of the card in a new JeidReader; tests that need raw APDUs build
   * the reader themselves.
   */
  private static ResidenceCardAP rc1(StandInCard card) {
    return new ResidenceCardAP(new JeidReader(card.newTag()));
  }

  private static ResidenceCard2AP rc2(StandInCard card) {
    return new ResidenceCard2AP(new JeidReader(card.newTag()));
  }

  /**
   * keySet comparisons go through a HashSet so the order in which files were read does not matter.
   */
  private static Set<String> set(String... s) {
    return new HashSet<String>(Arrays.asList(s));
  }

  @Test
  public void firstGenerationReadsFilesBeforeAndAfterStartAC() throws Exception {
    ResidenceCardAP ap = rc1(SampleCards.residenceCard("1"));
    // Without access control only the two files outside any DF (common data 000B and card type
    // 000A) come back.
    assertEquals(set("000B", "000A"), ap.readFiles().getFiles().keySet());

    ap.startAC(new RCKey(NUMBER.toLowerCase())); // RCKey upper-cases the number
    RCFiles files = ap.readFiles();
    // For type "1" this is exactly the set of files SampleCards adds, so every DF file becomes
    // readable once startAC succeeds.
    assertEquals(set("000B", "000A", DF1 + "/0005", DF1 + "/0006", DF2 + "/0001", DF2 + "/0002",
        DF2 + "/0003", DF2 + "/0004", DF3 + "/0002"), files.getFiles().keySet());
    // The card file is zero-padded to 7004 bytes, yet getTiff must equal TIFF exactly, so only the
    // TLV value is kept.
    assertArrayEquals(SampleCards.TIFF, files.getCardEntries().getTiff());
    assertEquals(SampleCards.UPDATE_STATUS, files.getUpdateStatus().getStatus());
  }

  @Test
  public void firstGenerationReadCallsAndSignature() throws Exception {
    ResidenceCardAP ap = rc1(SampleCards.residenceCard("1"));
    ap.startAC(new RCKey(NUMBER));
    assertEquals(SampleCards.VERSION, ap.readCommonData().getVersion());
    assertEquals("1", ap.readCardType().getType());
    RCCardEntries entries = ap.readCardEntries();
    assertArrayEquals(SampleCards.TIFF, entries.getTiff());
    RCPhoto photo = ap.readPhoto();
    assertArrayEquals(SampleCards.PHOTO, photo.getPhoto());
    RCAddress address = ap.readAddress();
    assertEquals(SampleCards.ADDRESS_DATE, address.getDate());
    assertEquals(SampleCards.ADDRESS_CODE, address.getCode());
    assertEquals(SampleCards.ADDRESS, address.getAddress());
    assertEquals(SampleCards.COMPREHENSIVE, ap.readComprehensivePermission().getPermission());
    assertEquals(SampleCards.INDIVIDUAL, ap.readIndividualPermission().getPermission());
    assertEquals(SampleCards.UPDATE_STATUS, ap.readUpdateStatus().getStatus());
    RCSignature signature = ap.readSignature();
    assertEquals("CN=Sample RC", signature.getCertificate().getSubjectX500Principal().getName());
    // 256 bytes is the length of a signature from the 2048-bit SIGNER key.
    assertEquals(256, signature.getCheckcode().length);

    assertTrue(ap.verifySignature(signature, entries, photo));
    RCPhoto altered = new RCPhoto(TestBytes.tlv(0xD1, SampleCards.ascii("altered photo")));
    // The signature covers the photo padded to 3000 bytes, so a different photo value must make
    // verification fail.
    assertFalse(ap.verifySignature(ap.readSignature(), entries, altered));
  }

  @Test
  public void firstGenerationWrongNumberFails() throws Exception {
    ResidenceCardAP ap = rc1(SampleCards.residenceCard("1"));
    assertThrows(InvalidACKeyException.class, () -> ap.startAC(new RCKey("XY98765432ZW")));
  }

  @Test
  public void firstGenerationSmReplyDecryptsOnABACThatOnlyHasTheHandshake() throws Exception {
    JeidReader reader = new JeidReader(SampleCards.residenceCard("1").newTag());
    RCKey key = new RCKey(NUMBER);
    byte[] icc = reader.getChallenge(8);
    // Both BAC objects start from the same key and card challenge; handshake runs mutual
    // authentication and the unlock command, while fresh only receives the same reply. The read at
    // the end therefore shows that secure-messaging replies decrypt from state set by setRND and
    // setResponseData alone.
    BAC handshake = new BAC(key, icc), fresh = new BAC(key, icc);
    for (BAC bac : new BAC[] {handshake, fresh}) {
      bac.enableAdjust(false);
      // Identical fixed randoms with adjustment off make both objects build the same
      // authentication data and derive the same session keys.
      bac.setRND(new byte[8], new byte[16]);
    }
    byte[] reply = reader.externalAuthenticate(handshake.getExternalAuthenticateData(), 0);
    handshake.setResponseData(reply);
    fresh.setResponseData(reply);
    byte[] code = key.getAuthenticationCode(handshake.getKSenc());
    // Unlocks DF1 with a TLV 86 holding 01 and the authentication code derived from the session
    // encryption key; without it the DF1 read is refused, as df1FileBeforeStartACIsRefused shows.
    reader.trans(CommandAPDU.case3(0x08, 0x20, 0x00, 0x86, TestBytes.tlv(0x86, TestBytes.cat(new byte[] {1}, code))));
    reader.selectDF(DF1);
    reader.selectEF("0006");
    reader.setSecureMessaging(new RC1SecureMessaging(fresh));
    // EF0006 starts with tag D1, length 18 and the 18 bytes of PHOTO (20 bytes), then 4 zero
    // padding bytes, which copyOf reproduces.
    assertArrayEquals(Arrays.copyOf(TestBytes.tlv(0xD1, SampleCards.PHOTO), 24), reader.readBinary(24));
  }

  @Test
  public void df1FileBeforeStartACIsRefused() throws Exception {
    ResidenceCardAP ap = rc1(SampleCards.residenceCard("1"));
    APDUException e = assertThrows(APDUException.class, ap::readPhoto);
    assertEquals(0x6982, e.getSw());
  }

  @Test
  public void secondGenerationReadsByCardType() throws Exception {
    // The card holds DF2 0001 and 0002 for both types, so listing them only for "05" tests that
    // ResidenceCard2AP picks files by card type.
    for (String type : new String[] {"05", "06"}) {
      ResidenceCard2AP ap = rc2(SampleCards.residenceCard2(type));
      ap.startAC(new RCKey(NUMBER));
      assertEquals(SampleCards.VERSION, ap.readCommonData().getVersion());
      assertEquals(type, ap.readCardType().getType());

      RC2Files files = ap.readFiles();
      Set<String> expected = set("000B", "000A", DF1 + "/0001", DF1 + "/0003", DF1 + "/0004",
          DF1 + "/0006", DF2 + "/0003", DF3 + "/0002");
      if (type.equals("05")) {
        expected.addAll(set(DF2 + "/0001", DF2 + "/0002"));
      }
      assertEquals(expected, files.getFiles().keySet());
      for (String path : expected) {
        String[] p = path.split("/");
        // Common data and card type have no "/" and are skipped, since content only describes DF
        // files.
        if (p.length == 2) {
          assertArrayEquals(path, SampleCards.content(p[0], p[1]), files.get(path));
        }
      }
    }
  }

  @Test
  public void secondGenerationWrongKeyFails() throws Exception {
    ResidenceCard2AP ap = rc2(SampleCards.residenceCard2("05"));
    assertThrows(InvalidACKeyException.class, () -> ap.startAC(new RCKey("XY98765432ZW")));
  }

  @Test
  public void secondGenerationBadCardMacIsAnIOError() throws Exception {
    StandInCard sample = SampleCards.residenceCard2("05");
    StandInCard card = new StandInCard() { // flips a bit of M.ICC in the MUTUAL AUTHENTICATE answer
      @Override
      public byte[] transceive(byte[] apdu) {
        byte[] res = sample.transceive(apdu);
        // INS 82 picks the authentication answer; in its 42 bytes, byte 39 is the last one before
        // the two status bytes.
        if (apdu[1] == (byte) 0x82 && res.length == 42) {
          res[39] ^= 1;
        }
        return res;
      }
    };
    // A bad card MAC must come out as an IOException naming the MAC, not as InvalidACKeyException.
    IOException e = assertThrows(IOException.class, () -> rc2(card).startAC(new RCKey(NUMBER)));
    assertTrue(e.getMessage(), e.getMessage().contains("MAC"));
  }
}
