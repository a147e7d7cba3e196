/*
 * Reads a second-generation residence card over a JeidReader. startAC() selects the MF if needed,
 * runs mutual authentication with an RC2SecureMessaging object built from an 8-byte card
 * challenge, then sends VERIFY with the key's authentication code. readFiles() reads the common
 * data and card type from the MF, reads the DF1 files under secure messaging and reads the DF2 and
 * DF3 files in plain. It stores each file under the reader's current path, then sets the read date
 * and digest. Secure messaging is installed on the reader only for the length of each protected
 * read.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import jp.co.obnodex.libjeid.rc2.RC2CardType;
import jp.co.obnodex.libjeid.rc2.RC2CommonData;
import jp.co.obnodex.libjeid.rc2.RC2Files;

/*
 * Residence Card (2nd Generation) AP
 */
public class ResidenceCard2AP {

  private static final String DF1_AID = "D392F0004F0200000000000000000000";
  private static final String DF2_AID = "D392F0004F0300000000000000000000";
  private static final String DF3_AID = "D392F0004F0400000000000000000000";

  private JeidReader reader;
  /**
   * verify() refuses to run while this is null.
   */
  private RC2SecureMessaging sm;

  public ResidenceCard2AP(final JeidReader reader) {
    this.reader = reader;
  }

  private void selectDF1() throws IOException {
    reader.selectDF(DF1_AID);
  }

  private void selectDF2() throws IOException {
    reader.selectDF(DF2_AID);
  }

  private void selectDF3() throws IOException {
    reader.selectDF(DF3_AID);
  }

  /**
   * Start Authentication Session.
   * <ul>
   *  <li>start Secure Messaging Session</li>
   *  <li>verify Access Control Key</li>
   * </ul>
   *
   * @param rckey Residence Card Key
   */
  public void startAC(final RCKey rckey) throws InvalidACKeyException, IOException {
    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }

    startSM(rckey);
    verify(rckey);
  }

  private void startSM(final RCKey rckey) throws InvalidACKeyException, IOException {
    try {
      /* InitializeSecureMessaging */
      final byte[] icc = reader.getChallenge(8);
      final RC2SecureMessaging sm = new RC2SecureMessaging(rckey, icc);
      /* MutualAuthenticate */
      final byte[] authRes = reader.externalAuthenticate(sm.getMutualAuthenticateData(), 0);
      // this.sm is assigned only after calcSessionKeys() succeeds, so a failed attempt keeps the
      // earlier session.
      sm.calcSessionKeys(authRes);
      this.sm = sm;
    } catch (InvalidACKeyException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private void verify(final RCKey rckey) throws InvalidACKeyException, IOException {
    if (this.sm == null) {
      throw new IOException("startSM must be called first");
    }

    // Length byte 0x11 (17) counts the 0x01 byte plus the code, so it matches only a 16-byte
    // authentication code.
    final byte[] prefix = ByteBuffer.allocate(3)
      .put((byte)0x86)
      .put((byte)0x11)
      .put((byte)0x01)
      .array();
    final byte[] authCode = RC2SecureMessaging.getRCAuthenticationCode(rckey, this.sm.getKSenc());
    // CLA 0x08 with INS 0x20 (VERIFY) and P2 0x86.
    final CommandAPDU cmd = CommandAPDU.case3(0x08, 0x20, 0x00, 0x86,
                                              ByteBuffer.allocate(prefix.length + authCode.length)
                                              .put(prefix)
                                              .put(authCode)
                                              .array());

    reader.debug("# VERIFY SM");
    reader.debug("> " + cmd.toString());
    final ResponseAPDU res = reader.trans(cmd);
    reader.debug("< " + res.toString());

    if (!res.isSuccess()) {
      // Status 0x6300 is reported as a wrong key; any other failure status is a plain I/O error.
      if (res.getSw() == 0x6300) {
        throw new InvalidACKeyException("VERIFY SM failed: " + res);
      }
      throw new IOException("VERIFY SM failed: " + res);
    }
  }

  private byte[] readBinaryWithSM(final int size) throws IOException {
    // The finally block removes secure messaging even when the read throws, so later plain reads
    // are not wrapped.
    reader.setSecureMessaging(this.sm);
    try {
      return reader.readBinary(size);
    } finally {
      reader.setSecureMessaging(null);
    }
  }

  /*
   * 共通データを読み取る。
   *
   * @return 共通データ
   */
  public RC2CommonData readCommonData() throws IOException {
    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }
    reader.selectEF("000B");
    return new RC2CommonData(reader.readBinary(6));
  }

  /**
   * 共通データ(カード種別)を読み取る。
   *
   * @return 共通データ
   */
  public RC2CardType readCardType() throws IOException {
    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }
    reader.selectEF("000A");
    return new RC2CardType(reader.readBinary(4));
  }

  /*
   * Read All Data Elements.
   *
   * @return RC2Files
   */
  public RC2Files readFiles() throws IOException {
    RC2Files files = new RC2Files();

    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }

    /* 共通データを読み取る。 */
    reader.selectEF("000B");
    byte[] res = reader.readBinary(6);
    files.put(reader.getPath(), res);

    /* 共通データ(カード種別)を読み取る。 */
    reader.selectEF("000A");
    res = reader.readBinary(4);
    files.put(reader.getPath(), res);
    final RC2CardType cardType = new RC2CardType(res);
    // Card type "05" gives the longer EF'0003' read (73 bytes instead of 46) and the two extra DF2
    // files.
    final boolean isResidence = "05".equals(cardType.getType());

    /* DF1 を選択する。 */
    selectDF1();

    /* EF'0001' を SM で読み取る。 */
    reader.selectEF("0001");
    res = readBinaryWithSM(14);
    files.put(reader.getPath(), res);

    /* EF'0003' を SM で読み取る。 */
    reader.selectEF("0003");
    res = readBinaryWithSM(isResidence ? 73 : 46);
    files.put(reader.getPath(), res);

    /* EF'0004' を SM で読み取る。 */
    reader.selectEF("0004");
    res = readBinaryWithSM(5508);
    files.put(reader.getPath(), res);

    /* EF'0006' を SM で読み取る。 */
    reader.selectEF("0006");
    res = readBinaryWithSM(2505);
    files.put(reader.getPath(), res);

    /* DF2 を選択する。 */
    selectDF2();

    if (isResidence) {
      /* EF'0001' を読み取る。 */
      reader.selectEF("0001");
      res = reader.readBinary(22);
      files.put(reader.getPath(), res);

      /* EF'0002' を読み取る。 */
      reader.selectEF("0002");
      res = reader.readBinary(3);
      files.put(reader.getPath(), res);
    }

    /* EF'0003' を読み取る。 */
    reader.selectEF("0003");
    res = reader.readBinary(207);
    files.put(reader.getPath(), res);

    /* DF3 を選択する。 */
    selectDF3();

    /* EF'0002' を読み取る。 */
    reader.selectEF("0002");
    res = reader.readBinary(704);
    files.put(reader.getPath(), res);

    // Date and digest are set last, after every file has been added.
    files.setReadDate(new Date());
    files.updateSha256Digest();

    return files;
  }

}
