package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 電子パスポートのセキュリティ情報(SecurityInfo)を表現するクラス
 *
 * <pre>
 * SecurityInfo ::= SEQUENCE {
 *   protocol     OBJECT IDENTIFIER,
 *   requiredData ANY DEFINED BY protocol,
 *   optionalData ANY DEFINED BY protocol OPTIONAL
 * }
 * </pre>
 */
public class EPSecurityInfo {

    private ASN1ObjectIdentifier protocol;
    private ASN1Encodable requiredData;
    private ASN1Encodable optionalData;

    /**
     * コンストラクタ
     *
     * DERエンコードされたSecurityInfoを与える。
     *
     * @param encoded SecurityInfoのバイナリ
     * @throws IOException SecurityInfoとして解析できない場合
     */
    public EPSecurityInfo(byte[] encoded) throws IOException {
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
        } catch (IllegalArgumentException e) {
            throw new IOException("SecurityInfo is not a SEQUENCE", e);
        }
        // A protocol and its required data are always present; the optional data may follow.
        if (seq.size() < 2 || seq.size() > 3
            || !(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
            throw new IOException("invalid SecurityInfo");
        }
        this.protocol = (ASN1ObjectIdentifier)seq.getObjectAt(0);
        this.requiredData = seq.getObjectAt(1);
        if (seq.size() == 3) {
            this.optionalData = seq.getObjectAt(2);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPSecurityInfo:\n");
        buf.append("  Protocol: " + this.protocol.getId() + "\n");
        buf.append("  Required Data: " + toHex(this.requiredData) + "\n");
        if (this.optionalData != null) {
            buf.append("  Optional Data: " + toHex(this.optionalData) + "\n");
        }
        return buf.toString();
    }

    /**
     * プロトコルのOIDを返す。
     *
     * @return プロトコルのOID
     */
    public ASN1ObjectIdentifier getProtocol() {
        return this.protocol;
    }

    /**
     * 任意データを返す。
     * PACEInfoではパラメータID(INTEGER)。
     *
     * @return 任意データ、無い場合はnull
     */
    public ASN1Encodable getOptionalData() {
        return this.optionalData;
    }

    private static String toHex(ASN1Encodable obj) {
        try {
            return Hex.encode(obj.toASN1Primitive().getEncoded());
        } catch (IOException e) {
            return obj.toString();
        }
    }
}
