package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.AESSM;
import jp.co.obnodex.libjeid.util.Hex;

/*
  Residence Card (2nd Generation) secure messaging.

  The AES counterpart of BAC and RC1SecureMessaging: mutual authentication with AES-128-CBC and
  AES-CMAC under the key from the card number, the session key derived as BAC derives it, and
  DO'86' responses decrypted with a counter IV.
 */
class RC2SecureMessaging implements SecureMessaging {
  /* Data Size for each READ BINARY command */
  private static final int MAX_READ_BINARY_SIZE = 224;

  private static final byte[] ZERO_IV = new byte[16];

  private final RCKey key;
  private final byte[] icc;
  private final byte[] rndIfd;
  private final byte[] kifd;

  private byte[] ksenc;

  private long counter;

  /**
   * Constructor.
   *
   * @param key RCKey
   * @param icc RND.ICC (8 bytes) from GET CHALLENGE
   */
  RC2SecureMessaging(final RCKey key, final byte[] icc) {
    this.key = key;
    this.icc = icc;
    final SecureRandom random = new SecureRandom();
    this.rndIfd = new byte[8];
    random.nextBytes(this.rndIfd);
    this.kifd = new byte[16];
    random.nextBytes(this.kifd);
  }

  /**
   * E.IFD | M.IFD: RND.IFD | RND.ICC | K.IFD encrypted with Kenc, then the CMAC of that with Kmac.
   */
  byte[] getMutualAuthenticateData() throws IOException {
    try {
      final byte[] s = ByteBuffer.allocate(32).put(rndIfd).put(icc).put(kifd).array();
      final byte[] eifd = AESSM.encryptCBC(s, key.getKenc(), ZERO_IV);
      final byte[] mifd = AESSM.cmac8(eifd, key.getKmac());
      return ByteBuffer.allocate(eifd.length + mifd.length).put(eifd).put(mifd).array();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Checks the card's E.ICC | M.ICC and derives KSenc from K.IFD xor K.ICC, as BAC does.
   */
  void calcSessionKeys(final byte[] res) throws IOException {
    try {
      if (res == null || res.length != 40) {
        throw new IOException("unexpected MUTUAL AUTHENTICATE response");
      }
      final byte[] eicc = Arrays.copyOf(res, 32);
      if (!Arrays.equals(AESSM.cmac8(eicc, key.getKmac()), Arrays.copyOfRange(res, 32, 40))) {
        throw new IOException("the MAC value is not correct");
      }
      final byte[] r = AESSM.decryptCBC(eicc, key.getKenc(), ZERO_IV);
      if (!Arrays.equals(icc, Arrays.copyOf(r, 8))) {
        throw new IOException("the RND.ICC value is not correct");
      }
      if (!Arrays.equals(rndIfd, Arrays.copyOfRange(r, 8, 16))) {
        throw new IOException("the RND.IFD value is not correct");
      }
      final byte[] kseed = new byte[16];
      for (int i = 0; i < kseed.length; i++) {
        kseed[i] = (byte) (kifd[i] ^ r[16 + i]);
      }
      this.ksenc = BAC.deriveKey(kseed, BAC.KENC_BYTES, false);
      this.counter = 0;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  byte[] getKSenc() {
    return this.ksenc;
  }

  /**
   * Get RC (Residence Card) Authentication Code: the card number, ISO 7816 padded to whole
   * blocks, encrypted with KSenc and a zero IV. A 12-character number gives 16 bytes.
   */
  static byte[] getRCAuthenticationCode(final RCKey key, final byte[] ksenc) throws IOException {
    final byte[] number = key.number.getBytes();
    final byte[] padded = Arrays.copyOf(number, (number.length / 16 + 1) * 16);
    padded[number.length] = (byte) 0x80;
    return AESSM.encryptCBC(padded, ksenc, ZERO_IV);
  }

  /**
   * Create IV for next response: 8 zero bytes and the counter, encrypted with KSenc.
   */
  private byte[] nextIV() throws IOException {
    this.counter++;
    final byte[] block = ByteBuffer.allocate(16).put(new byte[8]).putLong(this.counter).array();
    return AESSM.encryptECB(block, this.ksenc);
  }

  @Override
  public CommandAPDU protect(final CommandAPDU cmd) throws IOException {
    // Only READ BINARY (INS B0) is wrapped. Every other command goes out unchanged.
    if (cmd.getIns() == 0xB0) {
      return new RCCommandAPDU(cmd);
    }
    return cmd;
  }

  @Override
  public ResponseAPDU unprotect(final ResponseAPDU res) throws IOException {
    final byte[] data = res.getData();
    if (data == null || data.length == 0 || (data[0] & 0xff) != 0x86) {
      /* not SM */
      return res;
    }
    if (this.ksenc == null) {
      throw new IOException("calcSessionKeys() must be called");
    }

    /* extract value of DO86 */
    final ASN1PartialParser parser = new ASN1PartialParser(data);
    final byte[] splitted = Arrays.copyOfRange(data, parser.getPos(), parser.getSize());
    if (splitted.length == 0 || (splitted[0] & 0xff) != 0x01) {
      throw new IOException("invalid data: " + Hex.encode(splitted));
    }
    final byte[] e = Arrays.copyOfRange(splitted, 1, splitted.length);
    final byte[] plain = AESSM.unpadIso7816(AESSM.decryptCBC(e, this.ksenc, nextIV()));

    // The status words come from the outer response.
    return new ResponseAPDU(ByteBuffer.allocate(plain.length + 2).put(plain)
                            .put((byte) res.getSw1()).put((byte) res.getSw2())
                            .array());
  }

  @Override
  public int getMaxReadBinarySize() {
    return MAX_READ_BINARY_SIZE;
  }
}
