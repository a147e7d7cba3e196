/*
 * Turns a stored card-file set for the driver licence into typed objects by looking up fixed
 * string keys in the inherited files map. load restores a dump into a new instance. Each getter
 * throws FileNotFoundException when its key is absent and otherwise parses the bytes again on
 * every call. Validation is not supported.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * 運転免許証AP格納の全ファイルを保持するクラス
 */
public class INDLFiles extends CardFiles {
    // ファイル内容のダンプを返す
    @Override
    public byte[] dump() throws IOException { return super.dump(); }

    // 保存されたファイル群を復元する
    public static INDLFiles load(byte[] buf) throws IOException {
        // Restores into a new INDLFiles so the typed getters below work on the result.
        INDLFiles files = new INDLFiles();
        return load(buf, files);
    }

    /// 各フィールドの情報を取得するメソッド ///
    // PIN設定ファイルを取得する
    public DLPinSetting getPinSetting() throws IOException {
        // No caching: each call builds a fresh DLPinSetting from the stored bytes.
        byte[] res = files.get("A0000002310600000000000000000000/001A");
        if (res == null) throw new FileNotFoundException("file not found");
        return new DLPinSetting(res);
    }
    // 免許情報を取得する
    public INDLEntries getEntries() throws IOException {
        // Parsing happens here, so a malformed entries file surfaces as IOException from this call
        // rather than from load.
        byte[] res = files.get("A0000002310600000000000000000000/001B");
        if (res == null) throw new FileNotFoundException("file not found");
        return new INDLEntries(res);
    }
    // 発行署名を取得する
    public INDLSignature getSignature() throws IOException {
        byte[] res = files.get("A0000002310600000000000000000000/001C");
        if (res == null) throw new FileNotFoundException("file not found");
        return new INDLSignature(res);
    }

    // 既定のパラメータでバリデーションを行う(未対応).
    public ValidationResult validate() throws IOException {
        // Delegates with default parameters, so this ends in the same
        // UnsupportedOperationException.
        ValidationParameters param = new ValidationParameters();
        return validate(param);
    }

    // バリデーションには未対応のため、常に例外を投げる.
    public ValidationResult validate(ValidationParameters param) throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }
}
