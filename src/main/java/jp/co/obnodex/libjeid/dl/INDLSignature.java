/*
 * Decodes the licence signature file into the signature bytes, serial, issuer, subject and subject
 * key identifier. The constructor stores the raw bytes and decodes them at once. Construction
 * therefore fails with IOException when tag 0x108 or 0x10D is missing. A missing serial, issuer or
 * subject simply stays null.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 免許情報の発行署名を保持するクラス.
 */
public class INDLSignature {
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
    public INDLSignature(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /**
     * INDLSignature情報を文字列化して返す.
     */
    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("INDLSignature:\n");
        buf.append("  シリアル: "  + serial + "\n");
        buf.append("  発行者: "  + issuer + "\n");
        buf.append("  主体者: "  + subject + "\n");
        // subjectKeyIdentifier is non-null after a successful constructor, so Hex.encode always
        // gets a value here.
        buf.append("  主体者鍵識別子: "  + Hex.encode(subjectKeyIdentifier) + "\n");
        return buf.toString();
    }

    /**
     * 発行署名ファイルのエンコード済みデータを返す.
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
     * エンコード済のデータを解析する
     */
    private void decode() throws IOException {
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        // Two-byte tags are required because every tag in this file is above 0xFF.
        parser.setTagSize(2);
        DriverLicenseTagObject obj;

        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();

            switch (tag) {
            case 0x108:
                signature = data; break;
            case 0x109:
                // Serial, issuer and subject are built with the platform default charset.
                serial = new String(data); break;
            case 0x10b:
                issuer = new String(data); break;
            case 0x10c:
                subject = new String(data); break;
            case 0x10d:
                subjectKeyIdentifier = data; break;
            default:
                // 未知のタグがきたら、読み飛ばす。
                break;
            }
        }

        // The checks follow the loop, so tag order does not matter; for repeated tags the last
        // value is the one checked and kept.
        if (signature == null) {
            throw new IOException("signature (tag 108) not found");
        }
        if (subjectKeyIdentifier == null) {
            throw new IOException("subjectKeyIdentifier (tag 10D) not found");
        }
    }
}
