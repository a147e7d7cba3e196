/*
 * Wraps DriverLicenseDate, passing the encoded bytes to its constructor unchanged.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 日付を抽象化します。
 */
public class DLDate extends DriverLicenseDate {
	public DLDate(byte[] encoded) throws IOException {
		super(encoded);
	}
}
