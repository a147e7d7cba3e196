/*
 * Gives typed accessors over the raw card files that CardFiles keeps in its files map, keyed by a
 * file ID or an "AID/EF" path. Each getter looks up the bytes, throws FileNotFoundException when
 * they are missing and otherwise builds a fresh parsed object, with no caching between calls. The
 * getters for entries, registered domicile and both change files first build the external
 * characters from EF0003 and EF0005, so they fail when either of those is missing even if their
 * own file is present. validate() forwards default ValidationParameters to the one-argument
 * overload.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * 運転免許証のファイル情報。
 */
public class DriverLicenseFiles extends CardFiles {
    /**
     * Delegates to CardFiles.dump unchanged.
     */
    @Override
    public byte[] dump() throws java.io.IOException {
        return super.dump();
    }

    /**
     * 共通データ要素を取得します。
     *
     * @return 共通データ要素
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseCommonData getCommonData() throws java.io.IOException {
        // A top-level file ID, outside the two application DFs used below.
        byte[] res = files.get("2F01");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseCommonData(res);
    }

    /**
     * パスワード設定情報を取得します。
     *
     * @return パスワード設定情報
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DLPinSetting getPinSetting() throws java.io.IOException {
        byte[] res = files.get("000A");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DLPinSetting(res);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023101)より、運転免許の登録事項ファイル(EF0001)に含まれる個人情報を取得します。
     *
     * @return 運転免許の登録事項ファイル
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseEntries getEntries() throws java.io.IOException {
        // External characters are built before the entries file is checked, so a missing EF0003 or
        // EF0005 is reported first.
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0001");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseEntries(res, ext);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023101)より、EF0002に含まれる本籍情報を取得します。
     *
     * @return 本籍情報
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseRegisteredDomicile getRegisteredDomicile() throws java.io.IOException {
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0002");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseRegisteredDomicile(res, ext);
    }

    /**
     * 外字データを取得します。
     *
     * @return 外字データ
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseExternalCharactors getExternalCharactors() throws java.io.IOException {
        // Both are fetched before either is checked; if both are missing, only the EF0003 error is
        // raised.
        byte[] ef3 = files.get("A00000023101/0003");
        byte[] ef5 = files.get("A00000023101/0005");
        if (ef3 == null) {
            throw new FileNotFoundException("file ef3 not found");
        }
        if (ef5 == null) {
            throw new FileNotFoundException("file ef5 not found");
        }
        return new DriverLicenseExternalCharactors(ef3, ef5);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023101)より、EF0004に含まれる登録事項の変更情報を取得します。
     *
     * @return 運転免許の登録事項ファイルの変更情報
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseChangedEntries getChangedEntries() throws java.io.IOException {
        // Each call parses EF0003 and EF0005 again, as the other getters do.
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0004");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseChangedEntries(res, ext);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023101)より、EF0006に含まれる本籍の変更情報を取得します。
     *
     * @return 本籍の変更情報
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseChangedEntries getChangedRegisteredDomicile() throws java.io.IOException {
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0006");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        // EF0006 is parsed with the same class as EF0004.
        return new DriverLicenseChangedEntries(res, ext);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023101)より、電子署名ファイル(EF0007)に含まれる電子署名情報を取得します。
     *
     * @return 電子署名情報
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicenseSignature getSignature() throws java.io.IOException {
        byte[] res = files.get("A00000023101/0007");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseSignature(res);
    }

    /**
     * 自動車運転免許証アプリケーションのDF(A00000023102)より、顔画像ファイル(EF0001)に含まれる顔画像を取得します。
     *
     * @return 顔画像
     * @throws IOException ファイルが存在しない場合や解析に失敗した場合
     */
    public DriverLicensePhoto getPhoto() throws java.io.IOException {
        // The photo sits under the second application DF, 102, not 101.
        byte[] res = files.get("A00000023102/0001");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicensePhoto(res);
    }

    public ValidationResult validate() throws java.io.IOException {
        ValidationParameters param = new ValidationParameters();
        return validate(param);
    }

    public ValidationResult validate(ValidationParameters param) throws java.io.IOException {
        throw new UnsupportedOperationException("Unsupported");
    }
}
