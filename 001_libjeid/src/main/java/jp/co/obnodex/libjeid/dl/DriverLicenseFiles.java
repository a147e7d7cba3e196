package jp.co.obnodex.libjeid.dl;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * 運転免許証AP格納の全ファイルを保持するクラス
 */
public class DriverLicenseFiles extends CardFiles {
    // ファイル内容のダンプを返す
    @Override
    public byte[] dump() throws IOException { return super.dump(); }

    /// 各フィールドの情報を取得するメソッド ///
    // 共通データ要素を取得する
    public DriverLicenseCommonData getCommonData() throws IOException {
        // The file is looked up by its ID alone. A missing entry raises FileNotFoundException
        // instead of returning null, and every getter below follows the same rule.
        byte[] res = files.get("2F01");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseCommonData(res);
    }
    // PIN設定ファイルを取得する
    public DLPinSetting getPinSetting() throws IOException {
        byte[] res = files.get("000A");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DLPinSetting(res);
    }
    ///// 以下、券面事項グループのフィールド /////
    // 免許情報を取得する
    public DriverLicenseEntries getEntries() throws IOException {
        // The external character patterns are loaded first, so this fails with
        // FileNotFoundException when file 0003 or 0005 is absent, even if 0001 is present.
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0001");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseEntries(res, ext);
    }
    // 本籍を取得する
    public DriverLicenseRegisteredDomicile getRegisteredDomicile() throws IOException {
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0002");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseRegisteredDomicile(res, ext);
    }
    // 外字パターンを取得する。券面事項の漢字を表示する際に利用する.
    public DriverLicenseExternalCharactors getExternalCharactors() throws IOException {
        // Both files are read before either is checked, and each exception message names the file
        // that is missing.
        byte[] ef3 = files.get("A00000023101/0003");
        byte[] ef5 = files.get("A00000023101/0005");
        if (ef3 == null) throw new FileNotFoundException("file ef3 not found");
        if (ef5 == null) throw new FileNotFoundException("file ef5 not found");
        return new DriverLicenseExternalCharactors(ef3, ef5);
    }
    ///// 以下、記載事項グループのフィールド /////
    // 変更免許情報を取得する
    public DriverLicenseChangedEntries getChangedEntries() throws IOException {
        // This getter has the same dependency on the external character files as getEntries.
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0004");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseChangedEntries(res, ext);
    }
    // 変更本籍を取得する
    public DriverLicenseChangedEntries getChangedRegisteredDomicile() throws IOException {
        DriverLicenseExternalCharactors ext = getExternalCharactors();
        byte[] res = files.get("A00000023101/0006");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseChangedEntries(res, ext);
    }
    // 発行署名を取得する
    public DriverLicenseSignature getSignature() throws IOException {
        byte[] res = files.get("A00000023101/0007");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicenseSignature(res);
    }
    // 顔写真を取得する
    public DriverLicensePhoto getPhoto() throws IOException {
        // The photo is stored under a different application ID (…102) from the other files in this
        // class.
        byte[] res = files.get("A00000023102/0001");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DriverLicensePhoto(res);
    }

    // 既定のパラメータでバリデーションを行う(未対応).
    public ValidationResult validate() throws IOException {
        // Default parameters are built only to delegate, and the overload always throws
        // UnsupportedOperationException, so this never returns a result.
        ValidationParameters param = new ValidationParameters();
        return validate(param);
    }

    // バリデーションには未対応のため、常に例外を投げる.
    public ValidationResult validate(ValidationParameters param) throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }
}
