package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.TestBytes.tlv;
import static jp.co.obnodex.libjeid.TestBytes.cat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import jp.co.obnodex.libjeid.standin.StandInCard;

/**
 * Sample residence cards on the stand-in card, shared by ResidenceCardTest and
 * ResidenceCardExample. Files have the sizes ResidenceCardAP reads, zero-padded after the TLVs.
 */
final class SampleCards {
  static final String NUMBER = "AB12345678CD";
  static final String DF1 = "D392F0004F0200000000000000000000";
  static final String DF2 = "D392F0004F0300000000000000000000";
  static final String DF3 = "D392F0004F0400000000000000000000";
  static final String VERSION = "0001";
  static final String ADDRESS_DATE = "20240401";
  static final String ADDRESS_CODE = "131016";
  static final String ADDRESS = "1-1 Chiyoda, Chiyoda-ku, Tokyo";
  static final String COMPREHENSIVE = "Work permitted up to 28 hours a week";
  static final String INDIVIDUAL = "None";
  static final String UPDATE_STATUS = "0";
  /** A 16 x 4 all-white G4 (CCITT T.6) TIFF. */
  static final byte[] TIFF = g4Tiff();
  /** Bytes standing for the JPEG 2000 photo (only decoded on request). */
  static final byte[] PHOTO = "sample photo bytes".getBytes(StandardCharsets.US_ASCII);
  /** The key that signs the sample card's check code; its self-signed certificate is on the card. */
  static final KeyPair SIGNER = rsaKeyPair();

  private SampleCards() {
  }

  /** A 1st-generation card of type "1" (residence card) or "2"; DF2 0002-0004 only for "1". */
  static StandInCard residenceCard(String type) throws Exception {
    StandInCard card = new StandInCard();
    card.setResidenceCard(NUMBER, 1);
    card.addFile(null, "000B", fixed(tlv(0xC0, ascii(VERSION)), 6));
    card.addFile(null, "000A", tlv(0xC1, ascii(type)));
    card.addFile(DF1, "0005", fixed(tlv(0xD0, TIFF), 7004));
    card.addFile(DF1, "0006", fixed(tlv(0xD1, PHOTO), 3004));
    card.addFile(DF2, "0001", fixed(cat(tlv(0xD2, ascii(ADDRESS_DATE)),
        tlv(0xD3, ascii(ADDRESS_CODE)), tlv(0xD4, ascii(ADDRESS))), 342));
    if ("1".equals(type)) {
      card.addFile(DF2, "0002", fixed(tlv(0xD5, ascii(COMPREHENSIVE)), 122));
      card.addFile(DF2, "0003", fixed(tlv(0xD6, ascii(INDIVIDUAL)), 122));
      card.addFile(DF2, "0004", fixed(tlv(0xD7, ascii(UPDATE_STATUS)), 3));
    }
    card.addFile(DF3, "0002", fixed(signatureFile(TIFF, PHOTO), 1464));
    return card;
  }

  /** The DF3 signature file: check code over tiff (7000 bytes) | photo (3000), and certificate. */
  static byte[] signatureFile(byte[] tiff, byte[] photo) throws Exception {
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(SIGNER.getPrivate());
    signer.update(Arrays.copyOf(tiff, 7000));
    signer.update(Arrays.copyOf(photo, 3000));
    return cat(tlv(0xDA, signer.sign()), tlv(0xDB, TestCerts.selfSigned(SIGNER, "Sample RC")));
  }

  /**
   * A 2nd-generation card of type "05" (residence card) or "06"..."08". Common data and card type
   * parse; every other file holds content(aid, fid).
   */
  static StandInCard residenceCard2(String type) {
    StandInCard card = new StandInCard();
    card.setResidenceCard(NUMBER, 2);
    card.addFile(null, "000B", tlv(0xC0, ascii(VERSION)));
    card.addFile(null, "000A", tlv(0xC1, ascii(type)));
    for (String path : new String[] {DF1 + "/0001", DF1 + "/0003", DF1 + "/0004", DF1 + "/0006",
        DF2 + "/0001", DF2 + "/0002", DF2 + "/0003", DF3 + "/0002"}) {
      String[] p = path.split("/");
      card.addFile(p[0], p[1], content(p[0], p[1]));
    }
    return card;
  }

  /** Two bytes naming the file, e.g. "24" for DF2 EF0004 (DF2 EF0002 is read with 3 bytes). */
  static byte[] content(String aid, String fid) {
    return new byte[] {(byte) aid.charAt(11), (byte) fid.charAt(3)};
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] fixed(byte[] data, int size) {
    if (data.length > size) {
      throw new IllegalArgumentException(data.length + " > " + size);
    }
    return Arrays.copyOf(data, size);
  }

  private static KeyPair rsaKeyPair() {
    try {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(2048);
      return gen.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /* Little-endian TIFF: one IFD of 7 entries, then one strip where each all-white row is the
   * vertical mode V0 code "1", followed by EOFB: 1111 000000000001 000000000001 0000. */
  private static byte[] g4Tiff() {
    byte[] strip = {(byte) 0xF0, 0x01, 0x00, 0x10};
    int stripOffset = 8 + 2 + 7 * 12 + 4;
    ByteBuffer b = ByteBuffer.allocate(stripOffset + strip.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
    b.putShort((short) 7);
    int[][] entries = { // tag, type (3 SHORT, 4 LONG), value
        {256, 3, 16}, {257, 3, 4}, {259, 3, 4}, {262, 3, 0},
        {273, 4, stripOffset}, {278, 3, 4}, {279, 4, strip.length}};
    for (int[] e : entries) {
      b.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
      if (e[1] == 3) {
        b.putShort((short) e[2]).putShort((short) 0);
      } else {
        b.putInt(e[2]);
      }
    }
    b.putInt(0);
    b.put(strip);
    return b.array();
  }
}
