package jp.co.obnodex.libjeid.in;

/**
 * INマイナンバーカードの券面搭載個人番号のクラスです。
 *
 * <p>Only the type is here: INVisualAP.readMyNumber declares it and always throws
 * UnsupportedOperationException in this flavour.</p>
 */
public class INVisualMyNumber {
}
