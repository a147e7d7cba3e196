// Stand-in for the chip of an ID card (a device), used by the tests and the example. It holds a
// file tree (MF, DFs by AID, EFs by FID) filled by the caller and answers the APDUs of ISO 7816-4
// that JeidReader sends: SELECT, READ BINARY, GET CHALLENGE, VERIFY (PINs with counters), and for
// residence cards MUTUAL AUTHENTICATE, VERIFY SM and READ BINARY under secure messaging. MSE:SET AT
// and GENERAL AUTHENTICATE go to a StandInPaceChip. Its crypto is its own (javax.crypto and
// BouncyCastle primitives), not the library's classes. ShadowStandInIsoDep carries the NFC side.
package jp.co.obnodex.libjeid.standin;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;

public class StandInCard {

  /** The key of the MF in the file tree. */
  private static final String MF = "";
  /** The residence card's DF1, whose files only SM READ BINARY after VERIFY SM may read. */
  private static final String RC_DF1 = "D392F0004F0200000000000000000000";

  /** Cards by tag id, so that the shadow of IsoDep finds the card of its tag. */
  private static final Map<String, StandInCard> CARDS = new HashMap<String, StandInCard>();
  private static int nextTagId = 0;

  private static final class Ef {
    final byte[] data;
    final String pinFid;

    Ef(byte[] data, String pinFid) {
      this.data = data;
      this.pinFid = pinFid;
    }
  }

  private static final class Pin {
    final String pin;
    final int tries;
    int left;
    boolean verified;

    Pin(String pin, int tries) {
      this.pin = pin;
      this.tries = tries;
      this.left = tries;
    }
  }

  /** A parsed command: header, data and Ne (0 when absent). */
  private static final class Apdu {
    int cla;
    int ins;
    int p1;
    int p2;
    byte[] data = new byte[0];
    int ne;
  }

  private final Map<String, Map<String, Ef>> files = new HashMap<String, Map<String, Ef>>();
  private final Map<String, Map<String, Pin>> pins = new HashMap<String, Map<String, Pin>>();
  private final SecureRandom random = new SecureRandom();
  private StandInPaceChip paceChip;

  private String currentDf = MF;
  private String currentEf;
  private byte[] challenge;

  /* residence card: the number, the generation (0 = not a residence card) and the session */
  private String cardNumber;
  private int generation;
  private byte[] ksenc;
  private boolean smVerified;
  private long counter;

  public StandInCard() {
    files.put(MF, new HashMap<String, Ef>());
  }

  public void addFile(String aid, String fid, byte[] data) {
    addFile(aid, fid, data, null);
  }

  public void addFile(String aid, String fid, byte[] data, String pinFid) {
    files.computeIfAbsent(dfKey(aid), k -> new HashMap<String, Ef>())
        .put(fidKey(fid), new Ef(data, pinFid == null ? null : fidKey(pinFid)));
  }

  public void addPin(String aid, String pinFid, String pin, int tries) {
    files.computeIfAbsent(dfKey(aid), k -> new HashMap<String, Ef>());
    pins.computeIfAbsent(dfKey(aid), k -> new HashMap<String, Pin>())
        .put(fidKey(pinFid), new Pin(pin, tries));
  }

  public void setResidenceCard(String cardNumber, int generation) {
    if (generation != 1 && generation != 2) {
      throw new IllegalArgumentException("generation must be 1 or 2: " + generation);
    }
    this.cardNumber = cardNumber.toUpperCase(Locale.US);
    this.generation = generation;
  }

  public void setPaceChip(StandInPaceChip chip) {
    this.paceChip = chip;
  }

  public Tag newTag() {
    byte[] id;
    synchronized (CARDS) {
      id = ByteBuffer.allocate(4).putInt(++nextTagId).array();
      CARDS.put(hex(id), this);
    }
    return Tag.createMockTag(id, new int[] {TagTechnology.ISO_DEP},
        new Bundle[] {new Bundle()}, 0L);
  }

  /** The card bound to a tag by newTag, or null. */
  static StandInCard forTag(Tag tag) {
    synchronized (CARDS) {
      return CARDS.get(hex(tag.getId()));
    }
  }

  public byte[] transceive(byte[] apdu) {
    Apdu cmd = parse(apdu);
    if (cmd == null) {
      return sw(0x6700);
    }
    boolean sm = (cmd.cla & 0x0C) != 0;
    try {
      switch (cmd.ins) {
      case 0xA4:
        return select(cmd);
      case 0xB0:
        return sm ? smReadBinary(cmd) : readBinary(cmd);
      case 0x84:
        return getChallenge(cmd);
      case 0x20:
        return sm ? verifySm(cmd) : verify(cmd);
      case 0x82:
        return mutualAuthenticate(cmd);
      case 0x22:
      case 0x86:
        return paceChip != null ? paceChip.process(apdu) : sw(0x6D00);
      default:
        return sw(0x6D00);
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /* ---- commands ---- */

  private byte[] select(Apdu cmd) {
    // Only the MF can be chosen with P1 00, with empty data or 3F00. P1 values other than 00, 04
    // and 02 give 6A86. ISO 7816-4 also lets P1 00 select a DF or EF by its file identifier, and
    // it defines further modes such as selection by path, which this stub does not take.
    switch (cmd.p1) {
    case 0x00:
      if (cmd.data.length != 0 && !"3F00".equals(hex(cmd.data))) {
        return sw(0x6A82);
      }
      currentDf = MF;
      currentEf = null;
      return sw(0x9000);
    case 0x04:
      String aid = hex(cmd.data);
      if (!files.containsKey(aid)) {
        return sw(0x6A82);
      }
      currentDf = aid;
      currentEf = null;
      return sw(0x9000);
    case 0x02:
      String fid = hex(cmd.data);
      if (!files.get(currentDf).containsKey(fid) && pin(fid) == null) {
        return sw(0x6A82);
      }
      currentEf = fid;
      return sw(0x9000);
    default:
      return sw(0x6A86);
    }
  }

  private byte[] readBinary(Apdu cmd) {
    Ef ef = currentFile();
    if (ef == null) {
      return sw(0x6986);
    }
    // An offset with bit 8 of P1 set is refused with 6A81. ISO 7816-4 reads that byte as a short
    // EF identifier in bits 5 to 1 and reads from the file it names, but this stub only reads the
    // EF selected last.
    if ((cmd.p1 & 0x80) != 0) {
      return sw(0x6A81);
    }
    if (generation != 0 && RC_DF1.equals(currentDf)) {
      return sw(0x6982);
    }
    if (ef.pinFid != null) {
      Pin pin = pin(ef.pinFid);
      if (pin == null || !pin.verified) {
        return sw(0x6982);
      }
    }
    byte[] data = slice(ef.data, (cmd.p1 << 8) | cmd.p2, cmd.ne);
    return data == null ? sw(0x6B00) : withSw(data, 0x9000);
  }

  private byte[] getChallenge(Apdu cmd) {
    challenge = new byte[cmd.ne];
    random.nextBytes(challenge);
    return withSw(challenge, 0x9000);
  }

  private byte[] verify(Apdu cmd) {
    // ISO 7816-4 takes the reference data from P2, with bit 8 marking it specific and bits 5 to 1
    // giving its number. This stub accepts only P2 80 and checks the PIN keyed by the EF selected
    // last. That PIN's FID must be selected first in the same DF, or the answer is 6A88.
    if (cmd.p2 != 0x80) {
      return sw(0x6A86);
    }
    Pin pin = currentEf == null ? null : pin(currentEf);
    if (pin == null) {
      return sw(0x6A88);
    }
    if (cmd.data.length == 0) {
      return sw(0x63C0 | pin.left);
    }
    if (pin.left == 0) {
      return sw(0x6983);
    }
    if (pin.pin.equals(new String(cmd.data, StandardCharsets.US_ASCII))) {
      pin.left = pin.tries;
      pin.verified = true;
      return sw(0x9000);
    }
    pin.left--;
    pin.verified = false;
    return sw(0x63C0 | pin.left);
  }

  private byte[] mutualAuthenticate(Apdu cmd) throws GeneralSecurityException {
    if (generation == 0) {
      return sw(0x6D00);
    }
    byte[] icc = challenge;
    challenge = null;
    ksenc = null;
    smVerified = false;
    if (icc == null || icc.length != 8) {
      return sw(0x6985);
    }
    if (cmd.data.length != 40) {
      return sw(0x6700);
    }
    byte[] k = Arrays.copyOf(sha1(cardNumber.getBytes(StandardCharsets.US_ASCII)), 16);
    byte[] eIfd = Arrays.copyOf(cmd.data, 32);
    byte[] mIfd = Arrays.copyOfRange(cmd.data, 32, 40);
    if (!MessageDigest.isEqual(mac(k, eIfd), mIfd)) {
      return sw(0x6300);
    }
    byte[] s = cipher(k, new byte[blockSize()], eIfd, Cipher.DECRYPT_MODE);
    if (!Arrays.equals(icc, Arrays.copyOfRange(s, 8, 16))) {
      return sw(0x6300);
    }
    byte[] rndIfd = Arrays.copyOf(s, 8);
    byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
    byte[] kIcc = new byte[16];
    random.nextBytes(kIcc);

    byte[] eIcc = cipher(k, new byte[blockSize()], ByteBuffer.allocate(32)
        .put(icc).put(rndIfd).put(kIcc).array(), Cipher.ENCRYPT_MODE);
    byte[] kseed = new byte[16];
    for (int i = 0; i < 16; i++) {
      kseed[i] = (byte) (kIfd[i] ^ kIcc[i]);
    }
    ksenc = Arrays.copyOf(sha1(ByteBuffer.allocate(20).put(kseed).putInt(1).array()), 16);
    counter = 0;
    return withSw(ByteBuffer.allocate(40).put(eIcc).put(mac(k, eIcc)).array(), 0x9000);
  }

  private byte[] verifySm(Apdu cmd) throws GeneralSecurityException {
    if (generation == 0) {
      return sw(0x6882);
    }
    if (ksenc == null) {
      return sw(0x6985);
    }
    byte[] d = cmd.data;
    if (d.length < 3 || (d[0] & 0xff) != 0x86 || (d[1] & 0xff) != d.length - 2 || d[2] != 0x01) {
      return sw(0x6988);
    }
    byte[] number = cardNumber.getBytes(StandardCharsets.US_ASCII);
    byte[] plain = generation == 1
        ? ByteBuffer.allocate(number.length + 4).put(number).put((byte) 0x80).array()
        : pad(number, 16);
    byte[] expected = cipher(ksenc, new byte[blockSize()], plain, Cipher.ENCRYPT_MODE);
    smVerified = MessageDigest.isEqual(expected, Arrays.copyOfRange(d, 3, d.length));
    return sw(smVerified ? 0x9000 : 0x6300);
  }

  private byte[] smReadBinary(Apdu cmd) throws GeneralSecurityException {
    if (generation == 0) {
      return sw(0x6882);
    }
    if (!smVerified) {
      return sw(0x6982);
    }
    Ef ef = currentFile();
    if (ef == null) {
      return sw(0x6986);
    }
    byte[] d = cmd.data;
    if (d.length != 4 || (d[0] & 0xff) != 0x96 || d[1] != 0x02) {
      return sw(0x6988);
    }
    int le = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
    byte[] plain = slice(ef.data, (cmd.p1 << 8) | cmd.p2, le == 0 ? 65536 : le);
    if (plain == null) {
      return sw(0x6B00);
    }
    byte[] iv = new byte[blockSize()];
    if (generation == 2) {
      counter++;
      Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
      ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ksenc, "AES"));
      iv = ecb.doFinal(ByteBuffer.allocate(16).putLong(0).putLong(counter).array());
    }
    byte[] enc = cipher(ksenc, iv, pad(plain, blockSize()), Cipher.ENCRYPT_MODE);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x86);
    int len = enc.length + 1;
    if (len > 0xff) {
      out.write(0x82);
      out.write(len >> 8);
    } else if (len > 0x7f) {
      out.write(0x81);
    }
    out.write(len & 0xff);
    out.write(0x01);
    out.write(enc, 0, enc.length);
    return withSw(out.toByteArray(), 0x9000);
  }

  /* ---- helpers ---- */

  private Ef currentFile() {
    return currentEf == null ? null : files.get(currentDf).get(currentEf);
  }

  private Pin pin(String fid) {
    Map<String, Pin> map = pins.get(currentDf);
    return map == null ? null : map.get(fid);
  }

  /** Up to n bytes from offset; null when the offset is at or past the end. */
  private static byte[] slice(byte[] data, int offset, int n) {
    if (offset >= data.length) {
      return null;
    }
    return Arrays.copyOfRange(data, offset, Math.min(data.length, offset + n));
  }

  private int blockSize() {
    return generation == 1 ? 8 : 16;
  }

  /** 3DES (K1|K2|K1) for the 1st generation, AES-128 for the 2nd, both CBC without padding. */
  private byte[] cipher(byte[] key, byte[] iv, byte[] in, int mode)
      throws GeneralSecurityException {
    Cipher c;
    if (generation == 1) {
      byte[] k3 = ByteBuffer.allocate(24).put(key, 0, 16).put(key, 0, 8).array();
      c = Cipher.getInstance("DESede/CBC/NoPadding");
      c.init(mode, new SecretKeySpec(k3, "DESede"), new IvParameterSpec(iv));
    } else {
      c = Cipher.getInstance("AES/CBC/NoPadding");
      c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }
    return c.doFinal(in);
  }

  /** Retail MAC (ISO 9797-1 alg. 3, DES) over the padded input, or the first 8 bytes of AES-CMAC. */
  private byte[] mac(byte[] key, byte[] in) {
    Mac m = generation == 1 ? new ISO9797Alg3Mac(new DESEngine()) : new CMac(AESEngine.newInstance(), 64);
    byte[] data = generation == 1 ? pad(in, 8) : in;
    m.init(new KeyParameter(key));
    m.update(data, 0, data.length);
    byte[] out = new byte[m.getMacSize()];
    m.doFinal(out, 0);
    return out;
  }

  /** ISO 7816-4 padding: 80 then zeros up to a multiple of the block size. */
  private static byte[] pad(byte[] in, int block) {
    byte[] out = Arrays.copyOf(in, (in.length / block + 1) * block);
    out[in.length] = (byte) 0x80;
    return out;
  }

  private static byte[] sha1(byte[] in) throws GeneralSecurityException {
    return MessageDigest.getInstance("SHA-1").digest(in);
  }

  /** Short and extended forms of the four cases; null when the lengths don't add up. */
  private static Apdu parse(byte[] b) {
    if (b.length < 4) {
      return null;
    }
    Apdu a = new Apdu();
    a.cla = b[0] & 0xff;
    a.ins = b[1] & 0xff;
    a.p1 = b[2] & 0xff;
    a.p2 = b[3] & 0xff;
    if (b.length == 4) {
      return a;
    }
    if (b.length == 5) {
      a.ne = b[4] == 0 ? 256 : b[4] & 0xff;
      return a;
    }
    int pos;
    int lc;
    int leSize;
    if (b[4] != 0) {
      lc = b[4] & 0xff;
      pos = 5;
      leSize = 1;
    } else if (b.length < 7) {
      return null;
    } else if (b.length == 7) {
      int ne = ((b[5] & 0xff) << 8) | (b[6] & 0xff);
      a.ne = ne == 0 ? 65536 : ne;
      return a;
    } else {
      lc = ((b[5] & 0xff) << 8) | (b[6] & 0xff);
      pos = 7;
      leSize = 2;
    }
    int rest = b.length - pos - lc;
    if (lc == 0 || (rest != 0 && rest != leSize)) {
      return null;
    }
    a.data = Arrays.copyOfRange(b, pos, pos + lc);
    if (rest == 1) {
      a.ne = b[pos + lc] == 0 ? 256 : b[pos + lc] & 0xff;
    } else if (rest == 2) {
      int ne = ((b[pos + lc] & 0xff) << 8) | (b[pos + lc + 1] & 0xff);
      a.ne = ne == 0 ? 65536 : ne;
    }
    return a;
  }

  private static String dfKey(String aid) {
    return aid == null ? MF : fidKey(aid);
  }

  private static String fidKey(String fid) {
    return fid.replace(" ", "").toUpperCase(Locale.US);
  }

  private static byte[] sw(int sw) {
    return new byte[] {(byte) (sw >> 8), (byte) sw};
  }

  private static byte[] withSw(byte[] data, int sw) {
    byte[] out = Arrays.copyOf(data, data.length + 2);
    out[data.length] = (byte) (sw >> 8);
    out[data.length + 1] = (byte) sw;
    return out;
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02X", x & 0xff));
    }
    return sb.toString();
  }
}
