/*
 * Carries the remaining attempt count from a failed PIN verify, so callers can show how many tries
 * are left and tell a blocked PIN apart.
 */
package jp.co.obnodex.libjeid;

import java.util.Locale;

/**
 * 暗証番号が違うことを表す.
 */
public class InvalidPinException extends Exception {
	/** 暗証番号の残り試行可能回数 */
	private int mCounter;

	public InvalidPinException(final String msg, final int counter) {
		super(msg);
		mCounter = counter;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s counter=%d", super.toString(), mCounter);
	}

	/**
	 * 暗証番号の残り試行可能回数を返す.
	 *
	 * @return 暗証番号の残り試行可能回数
	 */
	public int getCounter() {
		return mCounter;
	}

	/**
	 * 暗証番号がブロックされているか判定する.
	 *
	 * @return 真の場合、暗証番号がブロックされている
	 */
	public boolean isBlocked() {
		// A count of zero or any negative count means blocked.
		return mCounter <= 0;
	}
}
