/*
 * Decodes data group 14 of an e-passport into a set of security-info entries. The constructor
 * stores the bytes, sets file IDs "010E" and 0x0E, then opens the outer BER object and parses its
 * value as an ASN.1 SET with Bouncy Castle. Each member must be a SEQUENCE, and its encoding is
 * handed to EPSecurityInfo. Any other member type fails the whole decode with an IOException.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * 電子パスポートのEAC関連データを表現するクラス
 */
public class EPDataGroup14 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010E";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0E;

    private Set<EPSecurityInfo> securityInfos;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG14バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG14バイナリ
     */
    public EPDataGroup14(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup14.FID;
        this.sfid = EPDataGroup14.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup14:\n");
        buf.append("  SecurityInfos:\n");
        for (EPSecurityInfo securityInfo : this.securityInfos) {
            String str = securityInfo.toString();
            // Indents each entry by four spaces and its inner lines by four more, so an entry text
            // "A\n  B\n" becomes "    A\n      B\n".
            buf.append("    " + str.replace("\n  ", "\n      "));
        }
        return buf.toString();
    }

    /**
     * セキュリティ情報のセットを返す。
     *
     * @return セキュリティ情報のセット
     */
    public Set<EPSecurityInfo> getSecurityInfos() {
        return this.securityInfos;
    }

    private void decode() throws IOException {
        // Created before parsing so that getSecurityInfos returns an empty set, not null, when
        // getInstance gives null; as a HashSet, its iteration order need not follow the file.
        this.securityInfos = new HashSet<EPSecurityInfo>();
        BERParser parser = new BERParser(encoded);
        BERObject container = parser.readObject();
        ASN1Set set = ASN1Set.getInstance(container.getValue());
        if (set == null) {
            return;
        }
        for (ASN1Encodable obj : set) {
            if (!(obj instanceof ASN1Sequence)) {
                throw new IOException
                    ("invalid data found in SecurityInfos: "
                     + obj.getClass().getSimpleName());
            }
            this.securityInfos.add(new EPSecurityInfo
                                   (((ASN1Sequence)obj).getEncoded()));
        }
    }
}
