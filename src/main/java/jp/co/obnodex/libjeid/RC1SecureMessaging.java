package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 在留カード(第1世代)のセキュアメッセージングです。
 *
 * Only READ BINARY is protected; responses carrying DO'86' are decrypted with BAC's session key.
 */
class RC1SecureMessaging implements SecureMessaging {
    /* Data Size for each READ BINARY command */
    private static final int MAX_READ_BINARY_SIZE = 224;

    private final BAC bac;

    public RC1SecureMessaging(final BAC bac) {
        this.bac = bac;
    }

    @Override
    public CommandAPDU protect(final CommandAPDU cmd) throws IOException {
        if (cmd.getIns() == 0xB0) {
            return bac.rcProtect(cmd);
        }
        return cmd;
    }

    @Override
    public ResponseAPDU unprotect(final ResponseAPDU res) throws IOException {
        final byte[] data = res.getData();
        if (data == null || data.length == 0 || (data[0] & 0xFF) != 0x86) {
            /* not SM */
            return res;
        }
        final byte[] plain = bac.rcUnprotect(res);
        return new ResponseAPDU(ByteBuffer.allocate(plain.length + 2).put(plain)
                                .put((byte) res.getSw1()).put((byte) res.getSw2())
                                .array());
    }

    @Override
    public int getMaxReadBinarySize() {
        return MAX_READ_BINARY_SIZE;
    }
}
