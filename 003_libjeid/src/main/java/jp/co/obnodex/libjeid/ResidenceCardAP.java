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

/**
 * 在留カードのDF1、DF2、DF3のデータ読み取りを行うクラスです。
 *
 */
public class ResidenceCardAP {
    private static final String TAG = "LibJeid";
    private JeidReader reader;
    private boolean sm;
    private BAC bac;
    private boolean verified = false;

    /**
     * JeidReaderクラスのラッパーを作成し、在留カードAPのオペレーションを提供します。
     * @param reader RCカードのAPDUを発行できるデバイスを含むJeidReader
     */
    public ResidenceCardAP(final JeidReader reader) {
        this.reader = reader;
    }

    /**
     * カレントディレクトリが在留カードのDF1であることを保証します。
     */
    private void selectDF1() throws IOException {
        reader.selectDF("D392F0004F0200000000000000000000");
    }

    /**
     * カレントディレクトリが在留カードのDF2であることを保証します。
     */
    private void selectDF2() throws IOException {
        reader.selectDF("D392F0004F0300000000000000000000");
    }

    /**
     * カレントディレクトリが在留カードのDF3であることを保証します。
     */
    private void selectDF3() throws IOException {
        reader.selectDF("D392F0004F0400000000000000000000");
    }

    /**
     * SM認証の内部処理のみを行う関数です。
     * startACあるいはstartBACから呼ばれます。
     */
    private void startSM(final RCKey rckey) throws InvalidBACKeyException, IOException {
        // Makes up to three attempts, each with a fresh 8-byte challenge from the card.
        for (int i = 0; i < 3; i++) {
            try {
                // 乱数の取得
                byte[] rndicc = reader.getChallenge(8);

                // 認証データの作成
                BAC bac = new BAC(rckey, rndicc);
                bac.enableAdjust(false);
                byte[] data = bac.getExternalAuthenticateData();

                // 認証の実行
                byte[] res = reader.externalAuthenticate(data, 0);

                // 認証データの受け取り
                bac.setResponseData(res);
                // The BAC is stored on the reader and here only after the card's response is
                // accepted.
                reader.setBAC(bac);
                this.bac = bac;
                return;
            } catch (InvalidBACKeyException e) {
                // A wrong key is rethrown unchanged, so it is neither retried nor wrapped.
                throw e;
            } catch (APDUException e) {
                // 6985 = 使用条件が満たされない
                if(e.getResponseAPDU().getSw() == 0x6985){
                    // Only SW 6985 is retried. Any other status word ends the loop at once.
                    continue; // リトライ可能
                }
                throw new IOException(e);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        // Reached only after three 6985 responses in a row.
        throw new IOException("start BAC faild 3 times.");
    }

    /**
     * 本APのAC(Access Control)を開始します。
     * 1. MFのSelect, 2. SM(Secure Messaging)開始、3. VERIFY SMを行います。
     * このコールで、以降のEF読み取りがSMになります。
     */
    public void startAC(final RCKey rckey) throws InvalidACKeyException, IOException {
        if(!reader.getSelectedMF()){
            reader.selectMF("3F00");
        }
        startSM(rckey);
        // VERIFY uses the KSenc of the BAC set by startSM, so it must run after it.
        verify(rckey);
    }

    /**
     * SM(Secure Messaging)を開始します。
     */
    public void startBAC(final RCKey rckey) throws InvalidBACKeyException, IOException {
        startSM(rckey);
    }

    public void startBAC(final RCKey rckey, final boolean adjust, final boolean sm)
            throws InvalidBACKeyException, IOException {
        startSM(rckey);

    }
    
    /**
     * VERIFY SMを実行します。
     */
   private void verify(final RCKey rckey) throws IOException {
        try {
            // Tag 0x86 with length 0x11 (17), counting the 0x01 byte and a 16-byte authentication
            // code.
            byte[] dedata = ByteBuffer.allocate(3)
                .put((byte)0x86).put((byte)0x11).put((byte)0x01)
                .array();
            byte[] authCode = rckey.getAuthenticationCode(bac.getKSenc());

            // タグ86で認証コードを送るVERIFYコマンドの作成
            CommandAPDU cmd = CommandAPDU.case3
                (0x08, 0x20, 0x00, 0x86,
                 ByteBuffer.allocate(dedata.length+authCode.length)
                 .put(dedata)
                 .put(authCode)
                 .array());
    
            reader.debug("# VERIFY SM");
            reader.debug("> " + cmd.toString());
            ResponseAPDU res = reader.trans(cmd);
            reader.debug("< " + res.toString());
            if(!res.isSuccess()){
                throw new IOException("VERIFY SM failed: " + res);
            }
        } catch(Exception e) {
            // Any failure, including a non-9000 status, leaves verified false.
            verified = false;
            throw new IOException(e);
        }

        // Set only after the card answers 9000. readFiles reads the card-face EFs only when this
        // is true.
        verified = true;
    }

    public void verifySM(final RCKey rckey) throws IOException{
        verify(rckey);
    }
    
    /**
     * BAC SMでカレント以外のディレクトリのファイル読み取りのためREAD BINARY EXを実行します。
     *
     */
    protected byte[] readBinaryEx(byte fid)
        throws IOException {
        // With the high bit set, P1 carries a short EF identifier, so the card reads that EF
        // without a SELECT.
        fid |= (byte)0x80;

        // Le 65536 is the extended-length maximum, so the whole EF is returned at once.
        CommandAPDU cmd = CommandAPDU.case2
            ((byte)0x00, 0xB0, fid, 0x00, 65536);

        reader.debug("# READ BINARY EX");
        reader.debug("> " + cmd.toString());
        ResponseAPDU res = reader.trans(cmd);
        reader.debug("< " + res.toString());
        if(!res.isSuccess()){
            throw new IOException("READ BINARY EX failed: " + res);
        }
        return res.getData();
    }

    /**
     * 在留カードAPのすべてのデータを読み取ります。
     * VERIFY SMが済んでいない場合は共通データとカード種別のみを読み取ります。
     *
     */
    public RCFiles readFiles() throws IOException {
        RCFiles files = new RCFiles();
        if(!reader.getSelectedMF()){
            reader.selectMF("3F00");
        }

        // 共通データ・カード種別
        reader.selectEF("000B");
        byte[] bins = reader.readBinary(6);
        files.put(reader.getPath(), bins);
        reader.selectEF("000A");
        bins = reader.readBinary(3);
        files.put(reader.getPath(), bins);

        // Without VERIFY SM the result holds only EF000B and EF000A, but it is still dated and
        // hashed.
        if(!verified){
            // 券面EFは読み取れない
            files.setReadDate(new Date());
            files.updateSha256Digest();
            return files;
        }

        // カード種別
        RCCardType cardType = new RCCardType(bins);

        // 券面事項
        selectDF1();
        reader.selectEF("0005");
        bins = reader.readBinaryRCSM(7004);
        files.put(reader.getPath(), bins);

        // 顔写真
        reader.selectEF("0006");
        bins = reader.readBinaryRCSM(3004);
        files.put(reader.getPath(), bins);

        // 住居地
        selectDF2();
        reader.selectEF("0001");
        bins = reader.readBinary(342);
        files.put(reader.getPath(), bins);

        // The permission and update-status EFs in DF2 are read only for card type "1".
        if("1".equals(cardType.getType())){
            // 包括許可
            reader.selectEF("0002");
            bins = reader.readBinary(122);
            files.put(reader.getPath(), bins);

            // 個別許可
            reader.selectEF("0003");
            bins = reader.readBinary(122);
            files.put(reader.getPath(), bins);

            // 更新申請
            reader.selectEF("0004");
            bins = reader.readBinary(3);
            files.put(reader.getPath(), bins);
        }

        // 署名
        selectDF3();
        reader.selectEF("0002");
        bins = reader.readBinary(1464);
        files.put(reader.getPath(), bins);

        files.setReadDate(new Date());
        files.updateSha256Digest();
        return files;
    }

    /**
     * 在留カードの共通データ(EF000B)を読み取ります。
     *
     */
    public RCCommonData readCommonData() throws IOException {
        if(!reader.getSelectedMF()){
            reader.selectMF("3F00");
        }
        reader.selectEF("000B");
        byte[] res = reader.readBinary(6);
        return new RCCommonData(res);
    }

    /**
     * 在留カードのカード種別(EF000A)を読み取ります。
     *
     */
    public RCCardType readCardType() throws IOException {
        if(!reader.getSelectedMF()){
            reader.selectMF("3F00");
        }
        reader.selectEF("000A");
        byte[] res = reader.readBinary(3);
        return new RCCardType(res);
    }

    /**
     * SM上で在留カードの券面事項(EF0005)を読み取ります。
     *
     */
    public RCCardEntries readCardEntries() throws IOException {
        selectDF1();
        reader.selectEF("0005");
        byte[] res = reader.readBinaryRCSM(7004);
        return new RCCardEntries(res);
    }

    /**
     * SM上で在留カードの顔写真(EF0006)を読み取ります。
     *
     */
    public RCPhoto readPhoto() throws IOException {
        selectDF1();
        reader.selectEF("0006");
        byte[] res = reader.readBinaryRCSM(3004);
        return new RCPhoto(res);
    }

    /**
     * 在留カードの住居地(EF0001)を読み取ります。
     *
     */
    public RCAddress readAddress() throws IOException {
        selectDF2();
        reader.selectEF("0001");
        byte[] res = reader.readBinary(342);
        return new RCAddress(res);
    }

    /**
     * 包括許可情報を読み取ります。
     */
    public RCComprehensivePermission readComprehensivePermission() throws IOException {
        selectDF2();
        reader.selectEF("0002");
        byte[] res = reader.readBinary(122);
        return new RCComprehensivePermission(res);
    }

    /**
     * 個別許可情報を読み取ります。
     */
    public RCIndividualPermission readIndividualPermission() throws IOException {
        selectDF2();
        reader.selectEF("0003");
        byte[] res = reader.readBinary(122);
        return new RCIndividualPermission(res);
    }

    /**
     * 更新申請EFを読み取り、在留カードの更新状態オブジェクトを作成します。
     *
     */
    public RCUpdateStatus readUpdateStatus() throws IOException {
        selectDF2();
        reader.selectEF("0004");
        byte[] res = reader.readBinary(3);
        return new RCUpdateStatus(res);
    }

    /**
     * 在留カードの署名(EF0002)を読み取ります。
     *
     */
    public RCSignature readSignature() throws IOException {
        selectDF3();
        reader.selectEF("0002");
        byte[] res = reader.readBinary(1464);
        return new RCSignature(res);
    }

    public boolean verifySignature(RCSignature sign, RCCardEntries ent, RCPhoto ph)
        throws IOException 
    {
        // The signed data is the card-face image followed by the photo, so the update order
        // matters.
        sign.initVerify();
        // Arrays.copyOf fixes the length at 7000 bytes, dropping extra bytes or padding short data
        // with zeros.
        sign.update(Arrays.copyOf(ent.getTiff(), 7000));
        // Likewise fixed at 3000 bytes.
        sign.update(Arrays.copyOf(ph.getPhoto(), 3000));
        return sign.verifySignature();
    }

}
