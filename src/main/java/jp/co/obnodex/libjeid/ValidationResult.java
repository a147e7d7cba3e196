/*
 * Wraps one ValidationResultStatus. isValid is true only for VALID, and toString returns the
 * constant's name for each of the three statuses.
 */
package jp.co.obnodex.libjeid;

/**
 * 検証の結果を表すクラスです。
 *
 */
public class ValidationResult {
    private ValidationResultStatus status;

    public ValidationResult(final ValidationResultStatus result) {
        this.status = result;
    }

    @Override
    public String toString() {
        // Switching on a null status throws NullPointerException.
        switch(status){
        case VALID:
            return "VALID";
        case INVALID_SIGNATURE:
            return "INVALID_SIGNATURE";
        case INVALID_CERTIFICATE:
            return "INVALID_CERTIFICATE";
        default:
            return "UNKNOWN";
        }
    }

    public boolean isValid() {
        return status == ValidationResultStatus.VALID;
    }

    public ValidationResultStatus getStatus() {
        return status;
    }
}
