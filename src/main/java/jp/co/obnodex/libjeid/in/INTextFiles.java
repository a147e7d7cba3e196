/*
 * Gives access to the card's text-area files, which are held in the inherited files map, either
 * already filled or restored by load. Each getter looks up raw bytes under a fixed path, throws
 * FileNotFoundException when they are absent, and parses them into INTextAttributes,
 * INTextSignature or INTextCertificate. verifySignature chains these steps. It compares the
 * digests stored in the signature file with digests recomputed from the data files. It then checks
 * the signature file's RSA signature over its hash A with the key taken from the certificate.
 */
package jp.co.obnodex.libjeid.in;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * INマイナンバーカードのテキスト券面事項記録領域です。
 *
 * <p>このクラスのインスタンスを通じて、INマイナンバーカードのテキスト券面のファイルシステムにアクセスできます。</p>
 *
 */
public class INTextFiles extends CardFiles {

    static {
        // Registers "BC" if it is absent, since verifySignature asks for SHA256withRSA from that
        // provider by name.
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** {@link #dump}をオーバーライドします。
     */
    @Override
    public byte[] dump() throws IOException {
        return super.dump();
    }

    /**
     * 保存されたINマイナンバーカードのテキストファイルシステムを復元します。
     *
     * @param buf INマイナンバーカードのファイルシステムデータ
     * @return CardFiles
     * @throws IOException 復元に失敗した場合
     */
    public static INTextFiles load(byte[] buf) throws IOException {
        // A fresh instance is passed so that the inherited load(buf, files) can hand it back as
        // INTextFiles rather than a plain CardFiles.
        INTextFiles files = new INTextFiles();
        return load(buf, files);
    }

    /** テキスト搭載個人番号ﾌｧｲﾙEFを返します。
     *
     * @return 個人番号
     * @throws UnsupportedOperationException 未サポート
     */
    public INTextMyNumber getMyNumber() throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }

    /** テキスト搭載四情報ﾌｧｲﾙEFを返します。
     *
     * @return 4属性ﾌｧｲﾙのインスタンス
     * @throws FileNotFoundException ﾌｧｲﾙが無い (未選択)
     * @throws IOException 解析失敗時
     */
    public INTextAttributes getAttributes() throws IOException {
        // Each call parses a new instance, and a missing entry is reported as
        // FileNotFoundException rather than as null.
        byte[] res = files.get("D3921000310001010408/0002");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new INTextAttributes(res);
    }

    /** テキスト署名用電子署名ﾌｧｲﾙEFを返します。
     *
     * @return 署名ﾌｧｲﾙのｲﾝｽﾀﾝｽ
     * @throws FileNotFoundException ﾌｧｲﾙが無い (未選択)
     * @throws IOException 解析エラー
     */
    protected INTextSignature getSignature() throws IOException {
        byte[] res = files.get("D3921000310001010408/0003");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new INTextSignature(res);

    }

    /** テキスト署名用証明書を返します。
     *
     * @return テキスト署名用証明書
     * @throws FileNotFoundException ﾌｧｲﾙが無い (未選択)
     * @throws IOException 解析失敗時
     */
    protected INTextCertificate getCertificate() throws IOException {
        byte[] res = files.get("D3921000310001010408/0004");
        if (res == null) {
            throw new FileNotFoundException("file not found");
        }
        return new INTextCertificate(res);
    }

    /**
     * 個人番号と4属性を対象に、各ﾌｧｲﾙが改ざんされていないことを検証します。
     *
     * @return 検証結果
     * @throws IOException 検証に失敗した場合
     */
    public ValidationResult validate() throws IOException {
        ValidationParameters param = new ValidationParameters();
        param.setValidateMyNumber(true);
        param.setValidateAttributes(true);
        return validate(param);
    }

    /**
     * パラメータを指定して署名を検証します。
     *
     * 現在はサポートされていません。
     *
     * @param param 検証パラメータ
     * @return 検証結果
     * @throws UnsupportedOperationException 未サポート
     */
    public ValidationResult validate(ValidationParameters param) throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }

    /**
     * 電子署名が改ざんされていないことを検証します。
     *
     * @return 検証結果
     * @throws IllegalArgumentException 両方falseの場合
     */
    private boolean verifySignature(ValidationParameters param) throws IOException {
        // Rejects a request with both checks switched off before any file is read.
        if (!param.getValidateMyNumber() && !param.getValidateAttributes()) {
            throw new IllegalArgumentException(
                    "Either validateMyNumber or validateAttributes should" +
                    " be true.");
        }

        // Read first because both checks need its stored digests. A missing signature file
        // propagates as FileNotFoundException, while a missing data file below only yields false.
        INTextSignature signature = getSignature();

        // マイナンバーの検証
        if (param.getValidateMyNumber()) {
            INTextMyNumber myNumber;
            try {
                myNumber = getMyNumber();
            } catch (FileNotFoundException e) {
                return false;
            }
            if (!Arrays.equals(signature.getMyNumberHash(),
                               myNumber.getHash())) {
                return false;
            }
        }

        // 4情報の検証
        if (param.getValidateAttributes()) {
            INTextAttributes attrs;
            try {
                attrs = getAttributes();
            } catch (FileNotFoundException e) {
                return false;
            }
            // Compares the digest stored under tag 0x32 with the one INTextAttributes computed
            // when it was parsed.
            if (!Arrays.equals(signature.getAttributesHash(),
                               attrs.getHash())) {
                return false;
            }
        }

        // 電子署名用証明書の取得
        INTextCertificate signatureCert = getCertificate();

        // The key embedded in the certificate checks the data signature. If getPublicKey returns
        // null after a parse failure, initVerify throws, and the error surfaces as IOException.
        PublicKey pubkey = signatureCert.getPublicKey();

        try {
            Signature verifyer = Signature.getInstance("SHA256withRSA", "BC");
            verifyer.initVerify(pubkey);
            // Only the 70-byte hash A from the signature file is signed, so the digest comparisons
            // above are what tie the data files to this signature.
            verifyer.update(signature.getHashA());
            return verifyer.verify(signature.getSignature());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
