/*
 * Parses a short encoded date, an era digit followed by two-digit year, month and day, into an era
 * name and numbers, and turns it into display text or a java.util.Date. The constructor first
 * narrows 14-byte input to one byte per character, then decode() fills the fields once. toString
 * relies on isLicensed and the era code to choose between "なし", "不明" and a formatted date. toDate
 * converts the era year to a Gregorian year and caches the result.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 運転免許証日付情報クラス。
 */
public class DriverLicenseDate {
    /**
     * Always the narrowed single-byte form after construction, so decode() can read one character
     * per byte.
     */
    private byte[] encoded;
    /**
     * Index into eraNames for 0–5, with 0 meaning unknown; other values come from unexpected
     * digits.
     */
    private int eraCode;
    private String era;
    private int year;
    private int month;
    private int day;
    /**
     * Built lazily by toDate and reused afterwards.
     */
    private Date dateObject;

    /**
     * The list position equals the era code, so get(eraCode) gives the name directly.
     */
    private static ArrayList<String> eraNames = new ArrayList<String>();

    static {
        // 元号(昭和や平成など)とコード値(1,2,3など)の対応は次の通り
        // 0: 不明
        eraNames.add("不明");
        // 1: 明治
        eraNames.add("明治");
        // 2: 大正
        eraNames.add("大正");
        // 3: 昭和
        eraNames.add("昭和");
        // 4: 平成
        eraNames.add("平成");
        // 5: 令和
        eraNames.add("令和");
    }

    /**
     * コンストラクタ。
     *
     * @param encoded エンコードされた日付情報
     */
    public DriverLicenseDate(final byte[] encoded) throws IOException {
        // A 14-byte value holds seven two-byte characters; other lengths are taken to be
        // single-byte already.
        if (encoded.length == 14) {
            this.encoded = jisx0208ToJisx0201(encoded);
        } else {
            this.encoded = encoded;
        }
        decode();
    }

    /**
     * エンコードされた日付情報。
     */
    protected byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 復号します。
     *
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        // An asterisk marks an unknown date: era 0 with 1/1/1, so isLicensed is true and toString
        // gives "不明".
        if (encoded[0] == (byte) '*') {
            this.eraCode = 0;
            this.era = this.eraNames.get(0);
            this.day = 1;
            this.month = 1;
            this.year = 1;
            return;
        }

        // A digit character minus '0' gives its value, e.g. '4' gives 4; codes outside 0–5,
        // including negatives, make the lookup throw and the era reads "????".
        this.eraCode = encoded[0] - '0';
        try {
            this.era = this.eraNames.get(this.eraCode);
        } catch (java.lang.IndexOutOfBoundsException e) {
            this.era = "????";
        }
        // Needs at least seven characters; non-digits make parseInt throw NumberFormatException,
        // not IOException. Example: "4310501" gives era 4, year 31, month 5, day 1.
        String str = new String(this.encoded);
        this.year = Integer.parseInt(str.substring(1, 3));
        this.month = Integer.parseInt(str.substring(3, 5));
        this.day = Integer.parseInt(str.substring(5, 7));
    }

    /**
     * 有効期限及び免許の個別情報の有効が未設定、免許なし等、初期状態の空白情報以外であればtrueを返す。
     *
     * @return 有効期限及び免許の個別情報とも初期状態の空白情報の場合にfalseを返す。
     */
    public boolean isLicensed() {
        // Only an all-zero date, e.g. "0000000", counts as blank.
        if (this.year == 0 && this.month == 0 && this.day == 0) {
            return false;
        }
        return true;
    }

    /**
     * 文字列に変換
     */
    @Override
    public String toString() {
        if (!isLicensed()) {
            return "なし";
        }
        if (this.eraCode == 0) {
            return "不明";
        }
        return this.format("%s%02d年%02d月%02d日");
    }

    /**
     * {@link java.util.Date}オブジェクトに変換
     */
    public Date toDate() {
        // Later calls return the same cached Date instance.
        if (this.dateObject == null) {
            // Tokyo time zone, so the result is midnight in Japan.
            Calendar calendar =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            int adYear;
            int month = this.month;
            int day = this.day;
            switch (this.eraCode) {
            case 1:
                // Each case adds the year before the era's first year, e.g. era 4 year 31 gives 31
                // + 1988 = 2019.
                adYear = this.year + 1867;
                break;
            case 2:
                adYear = this.year + 1911;
                break;
            case 3:
                adYear = this.year + 1925;
                break;
            case 4:
                adYear = this.year + 1988;
                break;
            case 5:
                adYear = this.year + 2018;
                break;
            case 6:
                // Code 6 has no name in eraNames and maps to year 1 while keeping the stored month
                // and day.
                adYear = 1;
                break;
            // Unknown codes give 0001-01-01. The stored month and day are kept for format().
            default:
                adYear = 1;
                month = 1;
                day = 1;
                break;
            }
            // Calendar months are zero-based, hence month-1; the lenient default calendar rolls
            // out-of-range days forward.
            calendar.set(adYear, month-1, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.dateObject = calendar.getTime();
        }
        return this.dateObject;
    }

    /**
     * String.formatに渡すフォーマット指定文字列
     */
    public String format(String format) {
        // Arguments go in the order era, year, month, day.
        return String.format(format,
                             this.era,
                             this.year,
                             this.month,
                             this.day);
    }

    /**
     * JIS X 0208 の日付情報データ（平成x年x月x日）をJIS X 0201形式(平成x年x月x日)の日付情報データに変換します。
     *
     * @param  jisx0208 JIS X 0208エンコーディングの日付データ
     * @return JIS X 0201エンコーディングの日付データ
     */
    private byte[] jisx0208ToJisx0201(final byte[] jisx0208) {
        // Keeps every second byte, the low byte of each two-byte code; a JIS X 0208 digit such as
        // 0x23 0x34 becomes 0x34, the ASCII '4'.
        byte[] jisx0201 = new byte[jisx0208.length / 2];
        for (int i = 0; i < jisx0208.length / 2; i++) {
            jisx0201[i] = jisx0208[i*2+1];
        }
        return jisx0201;
    }
}
