/*
 * Carries the options for a validation run: the date for checking certificate validity, an
 * upper-cased country code, and two switches for validating the individual number and the
 * attributes. The constructor sets the defaults: the current time, JP, and both switches on. Each
 * setter overwrites its field.
 */
package jp.co.obnodex.libjeid;

import java.util.Date;
import java.util.Locale;

/**
 * 検証のパラメータを表すクラスです。
 *
 */
public class ValidationParameters {
    private Date date;
    private String country;
    private boolean validateMyNumber;
    private boolean validateAttributes;

    /**
     * 検証パラメータを構築します。
     */
    public ValidationParameters() {
        // Captured at construction, not at validation, so a long-lived instance keeps an old date
        // unless setDate is called.
        this.date= new Date();
        this.country = "JP";
        this.validateMyNumber = true;
        this.validateAttributes = true;
    }

    /**
     * 証明書の有効期限の確認時に利用する日付をセットします。
     * 指定しない場合は、パラメータ構築時点の日付が利用されます。
     *
     * @param date 日付
     */
    public void setDate(final Date date) {
        // Stored as given; a null is kept, and the caller's Date object is shared, not copied.
        this.date = date;
    }

    /**
     * 証明書の有効期限の確認時に利用する日付を返します。
     *
     * @return 日付
     */
    public Date getDate() {
        return date;
    }

    /**
     * 大文字に正規化してセットする国コード(例:JP)
     * @param country 国コード (例. JP)
     */
    public void setCountry(final String country) {
        // Locale.US upper-casing avoids locale-specific case rules, so "jp" becomes "JP"; a null
        // argument throws NullPointerException.
        this.country = country.toUpperCase(Locale.US);
    }

    /**
     * 大文字に正規化された国コード(例:JP)を返します。
     * @return 国コード (例. JP)
     */
    public String getCountry() {
        return country;
    }

    /**
     * 個人番号の検証を行うかを設定します。
     * デフォルトはtrueです。
     */
    public void setValidateMyNumber(final boolean validateMyNumber) {
        this.validateMyNumber = validateMyNumber;
    }

    public boolean getValidateMyNumber() {
        return validateMyNumber;
    }

    /**
     * 属性の検証を行うかを設定します。
     * デフォルトはtrueです。
     */
    public void setValidateAttributes(final boolean validateAttributes) {
        this.validateAttributes = validateAttributes;
    }

    public boolean getValidateAttributes() {
        return validateAttributes;
    }
}
