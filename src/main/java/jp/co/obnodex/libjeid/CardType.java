/*
 * Kinds of card, each with a fixed integer code from 0 to 5.
 */
package jp.co.obnodex.libjeid;

/**
 * カードの種類を表すenum
 */
public enum CardType {
    UNKNOWN(0),
    IN(1),
    JUKI(2),
    DL(3),
    EP(4),
    RC(5);

    public final int code;

    private CardType(int code) {
        this.code = code;
    }
}
