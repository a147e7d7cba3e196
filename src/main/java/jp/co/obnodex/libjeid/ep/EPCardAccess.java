/*
 * Parses a DER SET of SecurityInfo entries in the constructor, wrapping each element as an
 * EPSecurityInfo, then scans that list for the first PACEInfo by its protocol OID. A malformed set
 * or element fails construction with IOException.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * 電子パスポートのEF.CardAccessを表現するクラス
 *
 * EF.CardAccessはSecurityInfoのSETで、PACEに必要なPACEInfoを含む。
 */
public class EPCardAccess {

    /**
     * PACEInfoのプロトコルOIDの接頭辞(id-PACE)
     */
    private static final String OID_PACE_PREFIX = "0.4.0.127.0.7.2.2.4.";

    private final List<EPSecurityInfo> securityInfos = new ArrayList<EPSecurityInfo>();

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.CardAccessバイナリデータを与える。
     *
     * @param efCardAccess EF.CardAccessのバイナリ
     * @throws IOException SecurityInfoのSETとして解析できない場合
     */
    public EPCardAccess(byte[] efCardAccess) throws IOException {
        ASN1Set set;
        try {
            // A non-SET raises IllegalArgumentException, which is rethrown below as IOException.
            set = ASN1Set.getInstance(ASN1Primitive.fromByteArray(efCardAccess));
        } catch (IllegalArgumentException e) {
            throw new IOException("EF.CardAccess is not a SET", e);
        }
        for (ASN1Encodable obj : set) {
            if (!(obj instanceof ASN1Sequence)) {
                throw new IOException
                    ("invalid data found in SecurityInfos: "
                     + obj.getClass().getSimpleName());
            }
            // Each element is re-encoded and parsed by EPSecurityInfo, which rejects a sequence
            // without a leading OID or with fewer than two or more than three items.
            this.securityInfos.add(new EPSecurityInfo
                                   (((ASN1Sequence)obj).getEncoded()));
        }
    }

    /**
     * PACEInfoを探して返す。
     *
     * PACEInfoのプロトコルはid-PACEの下の2段のOID(例: 0.4.0.127.0.7.2.2.4.2.4)で、
     * 1段のOID(PACEDomainParameterInfo)は対象外。
     *
     * @return 最初に見つかったPACEInfo、無い場合はnull
     */
    public EPSecurityInfo findPACEInfo() {
        for (EPSecurityInfo info : this.securityInfos) {
            String oid = info.getProtocol().getId();
            // For 0.4.0.127.0.7.2.2.4.2.4 the remainder "2.4" splits into two parts and matches,
            // while 0.4.0.127.0.7.2.2.4.2 leaves "2" and is skipped.
            if (oid.startsWith(OID_PACE_PREFIX)
                && oid.substring(OID_PACE_PREFIX.length()).split("\\.").length == 2) {
                return info;
            }
        }
        return null;
    }
}
