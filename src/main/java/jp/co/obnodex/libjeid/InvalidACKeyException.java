package jp.co.obnodex.libjeid;

import java.util.Locale;

/**
 * Inform that an access control key is invalid.
 */
public class InvalidACKeyException extends Exception {
	/**
	 * InvalidBACKeyException extends this, so one catch clause handles both key errors.
	 */
	public InvalidACKeyException(final String msg) {
		super(msg);
	}
	@Override
	public String toString() {
		return String.format(Locale.US, super.toString());
	}
}
