package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 運転免許のApplicationに格納ファイル内で、発行署名を保持するクラス.
 */
public class DriverLicenseSignature {
    private byte[] encoded;
    private byte[] signature;
    private String serial;
    private String issuer;
    private String subject;
    private byte[] subjectKeyIdentifier;

    /**
     * コンストラクタ.
     * 発行署名のエンコード済みデータを受け取り、それを解析する.
     */
    public DriverLicenseSignature(byte[] encoded) throws IOException {
        // After construction, signature and subjectKeyIdentifier are never null. Serial, issuer
        // and subject stay null when their tags are absent.
        this.encoded = encoded;
        decode();
    }

    /**
     * DriverLicenseSignature情報を文字列化して返す.
     */
    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseSignature:\n");
        // Serial, issuer and subject may print as "null" when their tags were missing.
        buf.append("  電子署名: "  + Hex.encode(signature) + "\n");
        buf.append("  シリアル: "  + serial + "\n");
        buf.append("  発行者名: "  + issuer + "\n");
        buf.append("  主体者名: "  + subject + "\n");
        buf.append("  主体者鍵識別子: "  + Hex.encode(subjectKeyIdentifier) + "\n");
        return buf.toString();
    }

    /**
     * DriverLicenseSignatureファイルのエンコード済みデータを返す.
     */
    protected byte[] getEncoded() { return encoded; }

    /**
     * 電子署名を返す.
     */
    public byte[] getSignature() {
        return signature;
    }

    public String getSerial() {
        return serial;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    /**
     * エンコード済のデータを解析する.
     */
    private void decode() throws IOException {
        DLParser parser = new DLParser(encoded);
        DLTagObject obj;

        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();

            switch (tag) {
            case 0xB1:
                signature = data; break;
            case 0xB2:
                // No charset is given, so the bytes are decoded with the platform default charset.
                serial = new String(data); break;
            case 0xB4:
                issuer = new String(data); break;
            case 0xB5:
                subject = new String(data); break;
            case 0xB6:
                subjectKeyIdentifier = data; break;
            default:
                // 未知のタグがきたら、読み飛ばす。
                break;
            }
        }

        // Only these two tags are required, and missing either one rejects the whole file.
        if (signature == null) {
            throw new IOException("signature (tag B1) not found");
        }
        if (subjectKeyIdentifier == null) {
            throw new IOException("subjectKeyIdentifier (tag B6) not found");
        }
    }
}
