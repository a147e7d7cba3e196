/*
 * Reads a first-generation residence card over a JeidReader. startAC() selects the MF if needed
 * and runs BAC mutual authentication from an 8-byte card challenge, wrapping the BAC object in
 * RC1SecureMessaging. It then sends VERIFY and records the outcome in verified. readFiles() always
 * reads the common data and card type, but reads the DF1, DF2 and DF3 files only while verified is
 * true, with DF1 read under secure messaging. The single-file readers select their own DF and EF
 * and do not check verified. verifySignature() checks the card image and photo against a
 * signature.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import jp.co.obnodex.libjeid.rc.RCAddress;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCCardType;
import jp.co.obnodex.libjeid.rc.RCCommonData;
import jp.co.obnodex.libjeid.rc.RCComprehensivePermission;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCIndividualPermission;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.rc.RCUpdateStatus;

/*
 * Residence Card (1st Generation) AP
 */
public class ResidenceCardAP {

  private static final String TAG = "libjeid";

  private JeidReader reader;
  /**
   * Holds the BAC session from the last successful startSM(); its KSenc keys the authentication
   * code in verify().
   */
  private BAC transportSm;
  private RC1SecureMessaging rcSm;
  private boolean sm;
  /**
   * True only after the latest verify() succeeded; readFiles() stops after the card type while it
   * is false.
   */
  private boolean verified = false;

  public ResidenceCardAP(final JeidReader reader) {
    this.reader = reader;
  }

  private void selectDF1() throws IOException {
    reader.selectDF("D392F0004F0200000000000000000000");
  }

  private void selectDF2() throws IOException {
    reader.selectDF("D392F0004F0300000000000000000000");
  }

  private void selectDF3() throws IOException {
    reader.selectDF("D392F0004F0400000000000000000000");
  }

  /**
   * Start Authentication Session.
   * <ul>
   * <li>start Secure Messaging Session</li>
   * <li>verify Access Control Key</li>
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

  private void startSM(final RCKey rckey) throws InvalidBACKeyException, IOException {
    /* 6985 の場合は 3 回までリトライする。 */
    for (int i = 0; i < 3; ++i) {
      try {
        /* InitializeSecureMessaging */
        final byte[] icc = reader.getChallenge(8);
        final BAC transportSm = new BAC(rckey, icc);
        transportSm.enableAdjust(false);
        /* MutualAuthenticate */
        final byte[] authData = transportSm.getExternalAuthenticateData();
        final byte[] authRes = reader.externalAuthenticate(authData, 0);
        transportSm.setResponseData(authRes);
        // The fields are assigned only after the card response is accepted, so a failed attempt
        // keeps the earlier session.
        this.transportSm = transportSm;
        this.rcSm = new RC1SecureMessaging(this.transportSm);
        return;
      } catch (InvalidBACKeyException e) {
        throw e;
      } catch (APDUException e) {
        if (e.getResponseAPDU().getSw() == 0x6985) {
          /* retry */
          continue;
        }
        throw new IOException(e);
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
    // Reached only when all three attempts ended with 0x6985.
    throw new IOException("start BAC faild 3 times.");
  }

  /**
   * Start Basic Access Control.
   *
   * @param rckey Residence Card Key
   */
  public void startBAC(RCKey rckey) throws InvalidBACKeyException, IOException {
    // Unlike startAC(), this sends no VERIFY, so verified keeps its earlier value.
    startSM(rckey);
  }

  /**
   * Start Basic Access Control.
   *
   * @param rckey  Residence Card Key
   * @param adjust 補正フラグ(未使用)
   * @param sm     SM フラグ(未使用)
   */
  public void startBAC(RCKey rckey, final boolean adjust, final boolean sm)
          throws InvalidBACKeyException, IOException {
    // Behaves exactly like startBAC(rckey); both flags are ignored.
    startSM(rckey);
  }

  private void verify(final RCKey rckey) throws IOException {
    try {
      // Length byte 0x11 (17) covers the 0x01 byte plus a 16-byte code.
      final byte[] prefix = ByteBuffer.allocate(3)
              .put((byte) 0x86)
              .put((byte) 0x11)
              .put((byte) 0x01)
              .array();
      final byte[] authCode = rckey.getAuthenticationCode(this.transportSm.getKSenc());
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
        throw new IOException("VERIFY SM failed: " + res);
      }
    } catch (final Exception e) {
      this.verified = false;
      throw new IOException(e);
    }
    this.verified = true;
  }

  /**
   * AC鍵を検証する。
   *
   * @param rckey Residence Card Key
   */
  public void verifySM(final RCKey rckey) throws IOException {
    verify(rckey);
  }

  private byte[] readBinaryWithSM(final int size) throws IOException {
    // rcSm is installed only for this read; the finally clears it even on failure, so later plain
    // reads go unwrapped.
    reader.setSecureMessaging(this.rcSm);
    try {
      return reader.readBinary(size);
    } finally {
      reader.setSecureMessaging(null);
    }
  }

  protected byte[] readBinaryEx(byte fid) throws IOException {

    // Setting bit 8 of P1 makes its low bits a short EF identifier, as in ISO 7816-4, so the file
    // is read without a separate SELECT. For example, 0x01 becomes 0x81.
    fid |= (byte) 0x80;
    // Reads from offset 0 with an expected length of 0x10000 (65536).
    final CommandAPDU cmd = CommandAPDU.case2(0x00, 0xB0, fid, 0x00, 0x10000);

    reader.debug("# READ BINARY EX");
    reader.debug("> " + cmd.toString());

    final ResponseAPDU res = reader.trans(cmd);

    reader.debug("< " + res.toString());

    if (res.isSuccess()) {
      return res.getData();
    } else {
      throw new IOException("READ BINARY EX failed: " + res);
    }
  }

  /**
   * Read All Data Elements.
   *
   * @return RCFiles
   */
  public RCFiles readFiles() throws IOException {
    RCFiles files = new RCFiles();

    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }

    /* 共通データを読み取る。 */
    reader.selectEF("000B");
    byte[] res = reader.readBinary(6);
    files.put(reader.getPath(), res);

    /* 共通データ(カード種別)を読み取る。 */
    reader.selectEF("000A");
    // The card type is read at the length given in its own header rather than a fixed size.
    res = readCardTypeData();
    files.put(reader.getPath(), res);
    // Without a successful VERIFY, only the two MF files are returned, still with a date and
    // digest.
    if (!verified) {
      files.setReadDate(new Date());
      files.updateSha256Digest();
      return files;
    }
    final RCCardType cardType = new RCCardType(res);

    /* DF1 を選択する。 */
    selectDF1();

    /* カード券面情報を読み取る。 */
    reader.selectEF("0005");
    res = readBinaryWithSM(7004);
    files.put(reader.getPath(), res);

    /* 顔写真を読み取る。 */
    reader.selectEF("0006");
    res = readBinaryWithSM(3004);
    files.put(reader.getPath(), res);

    /* DF2 を選択する。 */
    selectDF2();

    /* 住居地を読み取る。 */
    reader.selectEF("0001");
    res = reader.readBinary(342);
    files.put(reader.getPath(), res);

    /* 包括許可, */
    /* 個別許可の各情報を読み取る。 */
    if ("1".equals(cardType.getType())) {
      /* 包括許可 */
      reader.selectEF("0002");
      res = reader.readBinary(122);
      files.put(reader.getPath(), res);

      /* 個別許可 */
      reader.selectEF("0003");
      res = reader.readBinary(122);
      files.put(reader.getPath(), res);

      /* カード更新状態を読み取る。 */
      reader.selectEF("0004");
      res = reader.readBinary(3);
      files.put(reader.getPath(), res);
    }

    /* DF3 を選択する。 */
    selectDF3();

    /* 署名を読み取る。 */
    reader.selectEF("0002");
    res = reader.readBinary(1464);
    files.put(reader.getPath(), res);

    files.setReadDate(new Date());
    files.updateSha256Digest();

    return files;
  }

  /**
   * 共通データを読み取る。
   *
   * @return 共通データ
   */
  public RCCommonData readCommonData() throws IOException {
    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }
    reader.selectEF("000B");
    final byte[] res = reader.readBinary(6);
    return new RCCommonData(res);
  }

  /**
   * 共通データ(カード種別)を読み取る。
   *
   * @return 共通データ
   */
  public RCCardType readCardType() throws IOException {
    if (!reader.getSelectedMF()) {
      reader.selectMF("3F00");
    }
    reader.selectEF("000A");
    return new RCCardType(readCardTypeData());
  }

  private byte[] readCardTypeData() throws IOException {
    final byte[] head = reader.readBinary(2);
    // The & 0xff keeps lengths above 127 positive. For example, a second byte of 0x90 gives 144,
    // so the next read asks for 146 bytes, header included.
    final int length = head[1] & 0xff;
    return reader.readBinary(2 + length);
  }


  /**
   * カード券面情報を読み取る。
   *
   * @return カード券面情報
   */
  public RCCardEntries readCardEntries() throws IOException {
    /* DF1 を選択する。 */
    selectDF1();
    /* カード券面情報を読み取る。 */
    reader.selectEF("0005");
    final byte[] res = readBinaryWithSM(7004);
    return new RCCardEntries(res);
  }

  /**
   * 顔写真を読み取る。
   *
   * @return 顔写真
   */
  public RCPhoto readPhoto() throws IOException {
    /* DF1 を選択する。 */
    selectDF1();
    /* 顔写真を読み取る。 */
    reader.selectEF("0006");
    final byte[] res = readBinaryWithSM(3004);
    return new RCPhoto(res);
  }

  /**
   * 住居地を読み取る。
   *
   * @return 住居地
   */
  public RCAddress readAddress() throws IOException {
    /* DF2 を選択する。 */
    selectDF2();
    /* 住居地を読み取る。 */
    reader.selectEF("0001");
    final byte[] res = reader.readBinary(342);
    return new RCAddress(res);
  }

  /**
   * 包括許可の各情報を読み取る。
   *
   * @return 包括許可の各情報
   */
  public RCComprehensivePermission readComprehensivePermission() throws IOException {
    /* DF2 を選択する。 */
    selectDF2();
    /* 包括許可の各情報を読み取る。 */
    reader.selectEF("0002");
    final byte[] res = reader.readBinary(122);
    return new RCComprehensivePermission(res);
  }

  /**
   * 個別許可の各情報を読み取る。
   *
   * @return 個別許可の各情報
   */
  public RCIndividualPermission readIndividualPermission() throws IOException {
    /* DF2 を選択する。 */
    selectDF2();
    /* 個別許可の各情報を読み取る。 */
    reader.selectEF("0003");
    final byte[] res = reader.readBinary(122);
    return new RCIndividualPermission(res);
  }

  /**
   * カード更新状態の各情報を読み取る。
   *
   * @return カード更新状態の各情報
   */
  public RCUpdateStatus readUpdateStatus() throws IOException {
    /* DF2 を選択する。 */
    selectDF2();
    /* カード更新状態の各情報を読み取る。 */
    reader.selectEF("0004");
    final byte[] res = reader.readBinary(3);
    return new RCUpdateStatus(res);
  }

  /**
   * 署名を読み取る。
   *
   * @return 署名
   */
  public RCSignature readSignature() throws IOException {
    /* DF3 を選択する。 */
    selectDF3();
    /* 署名を読み取る。 */
    reader.selectEF("0002");
    final byte[] res = reader.readBinary(1464);
    return new RCSignature(res);
  }

  public boolean verifySignature(RCSignature sign, RCCardEntries ent, RCPhoto ph)
      throws IOException
  {
    sign.initVerify();
    // Arrays.copyOf pads with zeros or truncates, so the signed data is always 7000 image bytes
    // then 3000 photo bytes, in that order.
    sign.update(Arrays.copyOf(ent.getTiff(), 7000));
    sign.update(Arrays.copyOf(ph.getPhoto(), 3000));
    return sign.verifySignature();
  }
}
