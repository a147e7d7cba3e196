/*
 * Wraps outgoing command APDUs, unwraps incoming responses, and caps the byte count of each READ
 * BINARY.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

/**
 * JeidReaderが送受信するAPDUを保護するセキュアメッセージングです。
 */
interface SecureMessaging {
    CommandAPDU protect(CommandAPDU cmd) throws IOException;

    ResponseAPDU unprotect(ResponseAPDU res) throws IOException;

    /**
     * 1回のREAD BINARYで読み出すデータの最大サイズ
     */
    int getMaxReadBinarySize();
}
