/*
 * Decodes the file holding other information 1. The constructor scans its BER objects for a
 * commissioner-entry flag and a reserved data area. The flag is kept as text and mapped to a label
 * by getCommissionerEntryName. The reserved area is kept both as bytes after
 * RC2Util.trimTrailingNull and as a string built from those same bytes. Other tags are ignored,
 * and a repeated tag overwrites the earlier value.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * その他の情報1
 *
 */
public class RC2Others {

    private static final int TAG_COMMISSIONER_ENTRY = 0x19;
    private static final int TAG_RESERVED = 0x1E;

    /**
     * 出入国在留管理庁長官の記録が無いことを表す値。
     */
    private static final String COMMISSIONER_ENTRY_NONE = "0";

    /**
     * 出入国在留管理庁長官が記録したことを表す値。
     */
    private static final String COMMISSIONER_ENTRY_RECORDED = "1";

    /** バイナリ表現。 */
    private byte[] encoded;

    /**
     * 出入国在留管理庁長官の記録の有無。
     */
    private String commissionerEntry;

    /** 予備データ */
    private byte[] reservedData;

    /**
     * 予備データエリアの内容の文字列。
     */
    private String reserved;

    /**
     * その他の情報1を読み込む。
     *
     * @param encoded バイナリ表現。
     * @throws 入力例外
     */
    public RC2Others(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("RC2Others:\n");
        buf.append("  CommissionerEntry: " + commissionerEntry + "\n");
        buf.append("  Reserved: " + reserved + "\n");
        return buf.toString();
    }

    /**
     * バイナリ表現を返す。
     *
     * @return バイナリ表現。
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 出入国在留管理庁長官の記録の有無を表す1文字のASCII文字列を返す。
     *
     * @return 出入国在留管理庁長官の記録の有無
     */
    public String getCommissionerEntry() {
        return commissionerEntry;
    }

    /**
     * 予備データエリアの内容を文字列で返す。
     *
     * @return 予備データエリア
     */
    public String getReserved() {
        return reserved;
    }

    /**
     * 末尾の null を除いた予備データエリアのバイト列を返す。空の場合は null。
     *
     */
    public byte[] getReservedData() {
        return reservedData;
    }

    /**
     * 出入国在留管理庁長官の記録の有無の名称を返す。
     *
     * @return 出入国在留管理庁長官の記録の有無を表す名称。不明な値の場合はnull。
     */
    public String getCommissionerEntryName() {
        if (commissionerEntry == null) {
            return null;
        }
        // Only the exact strings "0" and "1" have labels; anything else, such as "2", returns
        // null.
        switch (commissionerEntry) {
        case COMMISSIONER_ENTRY_NONE:
            return "無し";
        case COMMISSIONER_ENTRY_RECORDED:
            return "出入国在留管理庁長官が記録";
        default:
            return null;
        }
    }

    /* 以下、内部実装 */

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            if (tag == TAG_COMMISSIONER_ENTRY) {
                this.commissionerEntry = RC2Util.text(obj.getValue());
            } else if (tag == TAG_RESERVED) {
                byte[] v = RC2Util.trimTrailingNull(obj.getValue());
                // An empty trimmed area is exposed as null bytes, while reserved is still computed
                // from that empty array. Because the string comes from the trimmed bytes, it never
                // includes what trimTrailingNull removed.
                this.reservedData = (v.length == 0) ? null : v;
                this.reserved = RC2Util.utf8OrNull(v);
            }
        }
    }
}
