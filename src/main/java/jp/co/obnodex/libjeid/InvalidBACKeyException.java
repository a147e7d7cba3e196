package jp.co.obnodex.libjeid;

import java.util.Locale;

/**
 * Inform that a BAC key is invalid.
 */
public class InvalidBACKeyException extends InvalidACKeyException {
	/**
	 * A catch of InvalidACKeyException also catches this subclass.
	 */
	public InvalidBACKeyException(final String msg) {
		super(msg);
	}
	@Override
	public String toString() {
		return String.format(Locale.US, super.toString());
	}
}
