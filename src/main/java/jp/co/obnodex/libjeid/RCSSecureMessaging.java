/*
 * Provides secure messaging for the RCS path. getSetSessionKeyCommand() sends the session keys and
 * the seed to the card, encrypted with RSA-OAEP under the transport public key. finalizeSession()
 * then copies kenc into ksenc and resets a counter, and each IV is made by AES-ECB encrypting that
 * counter. protect() wraps only READ BINARY commands, and unprotect() decrypts responses whose
 * data starts with tag 0x86. The keys and seed must be in place before the command is built, and
 * finalizeSession() must run before nextIV(), getRCAuthenticationCode() or any 0x86 response,
 * because those read ksenc.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.AESSM;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/*
  RCS secure messaging.
 */
class RCSSecureMessaging implements SecureMessaging {
  /* Data Size for each READ BINARY command */
  private static final int MAX_READ_BINARY_SIZE = 224;

  private static final int SEED_LEN = 16;

  /**
   * Supplies the authentication data that getRCAuthenticationCode() encrypts.
   */
  private final RCKey key;
  private final AsymmetricKeyParameter transportKey;

  /* seed (16 bytes) */
  private byte[] seed;

  /* session keys (16 bytes) */
  private byte[] kenc;
  private byte[] kmac;
  /**
   * Stays null until finalizeSession() runs; every method that encrypts or decrypts with it throws
   * IOException while it is null.
   */
  private byte[] ksenc;

  /**
   * Reset to 0 by finalizeSession() and incremented before each IV is built, so the first IV comes
   * from counter 1.
   */
  private long counter;

  /**
   * Constructor.
   *
   * @param key RCKey
   * @param transportKey RCS application public key (RSA)
   */
  RCSSecureMessaging(final RCKey key,
                     final AsymmetricKeyParameter transportKey) {
    this.key = key;
    this.transportKey = transportKey;

    /* generate dummy seed and session keys */
    final SecureRandom random = new SecureRandom();

    // Random placeholders let the SET SESSION KEY command be built even if setSeed() and
    // setSessionKeys() are never called.
    this.seed = new byte[SEED_LEN];
    random.nextBytes(this.seed);

    this.kenc = new byte[SEED_LEN];
    random.nextBytes(this.kenc);

    this.kmac = new byte[SEED_LEN];
    random.nextBytes(this.kmac);
  }

  /**
   * Set seed.
   *
   * @param seed seed
   */
  void setSeed(final byte[] seed) {
    this.seed = seed;
  }

  /**
   * Set Session Keys.
   *
   * @param kenc kenc
   * @param kmac kmac
   */
  void setSessionKeys(final byte[] kenc, final byte[] kmac) {
    this.kenc = kenc;
    this.kmac = kmac;
  }

  /**
   * Get SET SESSION KEY command.
   */
  CommandAPDU getSetSessionKeyCommand() throws IOException {
    // The buffer is 4 + 16 + 16 + 2 + 16 + 16 = 70 bytes. Tag 0xa0 with length 0x44 (68) wraps a
    // 0x80 item and a 0x81 item, each 0x20 (32) bytes of key followed by the seed, so the fixed
    // length bytes hold only for a 16-byte key and a 16-byte seed.
    final byte[] m = ByteBuffer.allocate(4 + this.kenc.length + this.seed.length
                                         + 2 + this.kmac.length + this.seed.length)
      .put((byte)0xa0).put((byte)0x44).put((byte)0x80).put((byte)0x20)
      .put(this.kenc).put(this.seed)
      .put((byte)0x81).put((byte)0x20)
      .put(this.kmac).put(this.seed)
      .array();

    final byte[] e;
    try {
      final OAEPEncoding oaep
        = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
      // Any failure from init or processBlock, such as a message too long for the key, is rethrown
      // as IOException.
      oaep.init(true, new ParametersWithRandom(this.transportKey, new SecureRandom()));
      e = oaep.processBlock(m, 0, m.length);
    } catch (final Exception ex) {
      throw new IOException("failed to encrypt session key", ex);
    }
    return CommandAPDU.case3(0x80, 0xae, 0x00, 0x00, e);
  }

  /**
   * Finalize session.
   */
  void finalizeSession() {
    // ksenc keeps the array kenc pointed to at this moment, so a later setSessionKeys() has no
    // effect on it until this runs again.
    this.ksenc = this.kenc;
    this.counter = 0;
  }

  /**
   * Get Counter
   *
   * @return Counter
   */
  long getCounter() {
    return this.counter;
  }

  /**
   * Create IV for next command.
   *
   * @return IV
   */
  byte[] nextIV() throws IOException {
    if (this.ksenc == null) {
      throw new IOException("finalizeSession() must be called before nextIV()");
    }
    this.counter++;
    // The block is eight zero bytes followed by the counter in big-endian order, e.g. counter 1
    // gives fifteen 0x00 bytes then 0x01.
    final byte[] block = ByteBuffer.allocate(16)
      .put(new byte[8]).putLong(this.counter).array();
    return AESSM.encryptECB(block, this.ksenc);
  }

  /**
   * Get RC (Residence Card) Authentication Code.
   *
   * @param iv IV
   * @return RC Authentication Code
   */
  byte[] getRCAuthenticationCode(final byte[] iv) throws IOException {
    if (this.ksenc == null) {
      throw new IOException("finalizeSession() must be called");
    }
    return AESSM.encryptCBC(this.key.getAuthData(), this.ksenc, iv);
  }

  @Override
  public CommandAPDU protect(final CommandAPDU cmd) throws IOException {
    // Only READ BINARY (INS 0xB0) is wrapped; every other command passes through unchanged.
    if ((cmd.getIns() & 0xff) == 0xb0) {
      return new RCSCommandAPDU(cmd);
    }
    return cmd;
  }

  @Override
  public ResponseAPDU unprotect(final ResponseAPDU res) throws IOException {
    final byte[] data = res.getData();

    // A plain response is returned as it is, even before finalizeSession() has run.
    if (data == null
        || data.length == 0
        || (data[0] & 0xff) != 0x86) {
      /* not SM */
      return res;
    }

    if (this.ksenc == null) {
      throw new IOException("finalizeSession() must be called");
    }

    /* extract value of DO86 */
    final ASN1PartialParser parser = new ASN1PartialParser(data);
    final byte[] splitted = Arrays.copyOfRange(data, parser.getPos(), parser.getSize());

    // The 0x86 content must begin with 0x01, which is dropped before decryption; an empty content
    // is rejected.
    if (splitted.length == 0 || (splitted[0] & 0xff) != 0x01) {
      throw new IOException("invalid data: " + Hex.encode(splitted));
    }

    final byte[] e = Arrays.copyOfRange(splitted, 1, splitted.length);
    // nextIV() advances the shared counter, so responses must be unprotected in the order the card
    // sent them.
    final byte[] plain = AESSM.unpadIso7816(AESSM.decryptCBC(e, this.ksenc, nextIV()));

    // Builds a plain response from the decrypted bytes followed by the original SW1 and SW2.
    return new ResponseAPDU(ByteBuffer.allocate(plain.length + 2).put(plain)
                            .put((byte) res.getSw1()).put((byte) res.getSw2())
                            .array());
  }

  @Override
  public int getMaxReadBinarySize() {
    return MAX_READ_BINARY_SIZE;
  }
}
