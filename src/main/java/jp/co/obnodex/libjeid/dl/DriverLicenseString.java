package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 外字を含んだ運転経歴証明書の氏名や本籍などの文字列を表すクラス
 */
public class DriverLicenseString extends DLString {


    /**
     * 外字を含む文字列をデコードする。
     *
     * @param encoded エンコードされたデータ
     * @param extChars 外字
     * @throws IOException デコードに失敗した場合
     */
    public DriverLicenseString(final byte[] encoded,
                               final DriverLicenseExternalCharactors extChars)
        throws IOException {
        // Delegates entirely to DLString and adds no fields or behavior.
        super(encoded, extChars);
    }

    /**
     * 外字を含まない文字列をデコードする。
     *
     * @param encoded エンコードされたデータ
     * @throws IOException デコードに失敗した場合
     */
    public DriverLicenseString(final byte[] encoded) throws IOException {
        super(encoded);
    }
}
