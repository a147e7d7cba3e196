/*
 * Reports a fixed free flavour: getFlavor returns FREE, isFree is always true and isFull always
 * false.
 */
package jp.co.obnodex.libjeid.internal;

public class Flavor {

    protected static int FREE = 0;
    protected static int FULL = 1;

    public static int getFlavor() {
	return FREE;
    }

    public static boolean isFree() {
	return true;
    }

    public static boolean isFull() {
	return false;
    }
}
