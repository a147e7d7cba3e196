/*
 * Sends APDUs to the card over Android's IsoDep and wraps the ISO 7816 commands the card
 * applications use: SELECT FILE, READ BINARY, GET CHALLENGE, authentication and VERIFY. Each
 * command goes through transWithLog and trans, which apply any secure messaging set with
 * setSecureMessaging and connect on first use. The wrapper methods turn a failing status word into
 * an exception. The select methods keep the MF, DF and EF selection state that getPath and
 * getSelectedMF report, so a file must be selected before it is read.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * NFCのIsoDepでカードとAPDUをやりとりするクラスです。
 *
 * It keeps track of the selected MF, DF and EF, so that getPath names the file last selected as
 * the *Files classes store it: "FID" under the MF, "AID/FID" under a DF.
 */
public class JeidReader {
    private static final String TAG = "libjeid";

    /* Data Size for each plain READ BINARY command (Le 00) */
    private static final int MAX_READ_BINARY_SIZE = 256;

    private final IsoDep isoDep;
    /**
     * Null means commands and responses pass through unprotected.
     */
    private SecureMessaging sm;
    /**
     * selectMF clears the DF and the EF, selectDF clears the EF, and selectEF keeps the DF, so the
     * path follows the last selections in order.
     */
    private boolean selectedMF = false;
    private String selectedDF;
    private String selectedEF;

    public JeidReader(final Tag tag) {
        // No connection is made here; trans connects before the first exchange.
        this.isoDep = IsoDep.get(tag);
    }

    /**
     * マイナンバーカードのテキスト情報アプリケーションを選択する.
     */
    public INTextAP selectINTextAP() throws IOException {
        selectDF("D3921000310001010408");
        return new INTextAP(this);
    }

    /**
     * マイナンバーカードの券面事項アプリケーションを選択する.
     */
    public INVisualAP selectINVisualAP() throws IOException {
        selectDF("D3921000310001010402");
        return new INVisualAP(this);
    }

    /**
     * マイナンバーカードの公的個人認証アプリケーションを選択する.
     */
    public JPKIAP selectJPKIAP() throws IOException {
        selectDF("D392F000260100000001");
        return new JPKIAP(this);
    }

    public void selectMF(final String fid) throws IOException {
        select(0x00, fid);
        selectedMF = true;
        selectedDF = null;
        selectedEF = null;
    }

    public void selectDF(final String aid) throws IOException {
        select(0x04, aid);
        selectedMF = false;
        selectedDF = normalize(aid);
        selectedEF = null;
    }

    public void selectEF(final String fid) throws IOException {
        select(0x02, fid);
        selectedEF = normalize(fid);
    }

    private void select(final int p1, final String id) throws IOException {
        // P2 0C asks the card to return no file control information, so only the status word is
        // checked. P1 is 00 for the MF, 04 for a DF by AID, and 02 for an EF under the current DF.
        final CommandAPDU cmd = CommandAPDU.case3(0x00, 0xA4, p1, 0x0C, Hex.decode(id));
        debug("# SELECT FILE " + id);
        final ResponseAPDU res = transWithLog(cmd);
        if (!res.isSuccess()) {
            throw new APDUException("SELECT FILE failed", res, cmd);
        }
    }

    /**
     * For example, "3f 00" becomes "3F00", so differently written IDs give the same path.
     */
    private static String normalize(final String id) {
        return id.replace(" ", "").toUpperCase(Locale.US);
    }

    public boolean getSelectedMF() {
        return selectedMF;
    }

    public String getPath() {
        // With only the MF selected, the path is the bare FID, such as "000B"; under a DF it is
        // "AID/FID".
        if (selectedDF == null) {
            return selectedEF;
        }
        return selectedDF + "/" + selectedEF;
    }

    /**
     * 選択中のEFの先頭からsizeバイトを読み出す. The file is read in chunks of at most the secure
     * messaging's size; a reply shorter than asked for ends the read.
     */
    public byte[] readBinary(final int size) throws IOException {
        final int max = (sm != null) ? sm.getMaxReadBinarySize() : MAX_READ_BINARY_SIZE;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        debug("# READ BINARY " + size);
        while (offset < size) {
            // For size 600 with no secure messaging, the chunks are 256, 256 and 88 bytes at
            // offsets 0, 256 and 512. Offset 512 goes out as P1 02, P2 00.
            final int le = Math.min(max, size - offset);
            final CommandAPDU cmd = CommandAPDU.case2(0x00, 0xB0, offset >> 8, offset & 0xFF, le);
            final ResponseAPDU res = transWithLog(cmd);
            if (!res.isSuccess()) {
                throw new APDUException("READ BINARY failed", res, cmd);
            }
            final byte[] data = res.getData();
            out.write(data, 0, data.length);
            // Advancing by the bytes actually returned keeps the next offset right when the card
            // sends fewer bytes than asked.
            offset += data.length;
            if (data.length < le) {
                break;
            }
        }
        return out.toByteArray();
    }

    public byte[] getChallenge(final int size) throws IOException {
        // Le is the number of random bytes requested; the residence card handshakes ask for 8.
        final CommandAPDU cmd = CommandAPDU.case2(0x00, 0x84, 0x00, 0x00, size);
        debug("# GET CHALLENGE");
        final ResponseAPDU res = transWithLog(cmd);
        if (!res.isSuccess()) {
            throw new APDUException("GET CHALLENGE failed", res, cmd);
        }
        return res.getData();
    }

    /**
     * 認証データを送り、カードの応答データを返す. SW 6300 means the card refused the key.
     */
    public byte[] externalAuthenticate(final byte[] data, final int p2)
            throws InvalidBACKeyException, IOException {
        // Le 256 goes out as a single 00 byte, which accepts whatever length the card returns.
        final CommandAPDU cmd = CommandAPDU.case4(0x00, 0x82, 0x00, p2, data, 256);
        debug("# MUTUAL AUTHENTICATE");
        final ResponseAPDU res = transWithLog(cmd);
        // 6300 is checked before the generic success test, so a rejected key raises its own
        // exception.
        if (res.getSw() == 0x6300) {
            throw new InvalidBACKeyException("MUTUAL AUTHENTICATE failed: " + res);
        }
        if (!res.isSuccess()) {
            throw new APDUException("MUTUAL AUTHENTICATE failed", res, cmd);
        }
        return res.getData();
    }

    /**
     * 選択中のPINの残り試行回数を返す.
     */
    public int getPin() throws IOException {
        // VERIFY with no data checks no PIN. It only reports the remaining tries, which are taken
        // from the response's counter.
        final CommandAPDU cmd = CommandAPDU.case1(0x00, 0x20, 0x00, 0x80);
        debug("# VERIFY");
        return transWithLog(cmd).getCounter();
    }

    /**
     * 選択中のPINを検証する.
     */
    public void verify(final String pin) throws IOException, InvalidPinException {
        // The PIN is sent as its ASCII bytes under the reference given in P2 80.
        final CommandAPDU cmd = CommandAPDU.case3(0x00, 0x20, 0x00, 0x80,
                                                  pin.getBytes(StandardCharsets.US_ASCII));
        debug("# VERIFY");
        final ResponseAPDU res = transWithLog(cmd);
        if (res.isSuccess()) {
            return;
        }
        // Any 63xx status is a wrong PIN and carries the counter the response reports. 6983 means
        // no tries remain, so the count is given as 0.
        if (res.getSw1() == 0x63) {
            throw new InvalidPinException("invalid pin", res.getCounter());
        }
        if (res.getSw() == 0x6983) {
            throw new InvalidPinException("pin blocked", 0);
        }
        throw new APDUException("VERIFY failed", res, cmd);
    }

    public void mseSetAt(final byte[] data) throws IOException {
        final CommandAPDU cmd = CommandAPDU.case3(0x00, 0x22, 0xC1, 0xA4, data);
        debug("# MSE:SET AT");
        final ResponseAPDU res = transWithLog(cmd);
        if (!res.isSuccess()) {
            throw new APDUException("MSE:SET AT failed", res, cmd);
        }
    }

    /**
     * GENERAL AUTHENTICATE. Every step but the last is sent with command chaining (CLA 10).
     */
    public byte[] generalAuthenticate(final byte[] data, final boolean last) throws IOException {
        final CommandAPDU cmd = CommandAPDU.case4(last ? 0x00 : 0x10, 0x86, 0x00, 0x00, data, 256);
        debug("# GENERAL AUTHENTICATE");
        final ResponseAPDU res = transWithLog(cmd);
        if (!res.isSuccess()) {
            throw new APDUException("GENERAL AUTHENTICATE failed", res, cmd);
        }
        return res.getData();
    }

    /**
     * The command is logged before protection and the response after unprotection, because trans
     * does both.
     */
    private ResponseAPDU transWithLog(final CommandAPDU cmd) throws IOException {
        debug("> " + cmd.toString());
        final ResponseAPDU res = trans(cmd);
        debug("< " + res.toString());
        return res;
    }

    /**
     * コマンドを送信する. With secure messaging set, the command is protected and the response
     * unprotected.
     */
    public ResponseAPDU trans(final CommandAPDU cmd) throws IOException {
        // The command is protected before the link is checked, and isConnected with connect lets
        // the first command open the connection.
        final CommandAPDU sent = (sm != null) ? sm.protect(cmd) : cmd;
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
        final ResponseAPDU res = new ResponseAPDU(isoDep.transceive(sent.getBytes()));
        return (sm != null) ? sm.unprotect(res) : res;
    }

    public void setSecureMessaging(final SecureMessaging sm) {
        this.sm = sm;
    }

    public void debug(final String msg) {
        // Logging happens only in debug builds.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
