/*
 * Lists the two flavour values, FREE and FULL.
 */
package jp.co.obnodex.libjeid;

public enum FlavorType {
    FREE,
    FULL
}
