/*
 * Lists the validation outcomes, each with a fixed integer code: 0 for success, 1 for signature
 * failure, 2 for certificate failure.
 */
package jp.co.obnodex.libjeid;

/**
 * 検証結果を表す列挙型です。
 *
 */
public enum ValidationResultStatus {
    /**
     * 検証に成功したことを表します。
     */
    VALID(0),

    /**
     * 電子署名の検証に失敗したことを表します。
     */
    INVALID_SIGNATURE(1),

    /**
     * 証明書の検証に失敗したことを表します。
     */
    INVALID_CERTIFICATE(2);

    public final int status;

    ValidationResultStatus(int status) {
        this.status = status;
    }
}
