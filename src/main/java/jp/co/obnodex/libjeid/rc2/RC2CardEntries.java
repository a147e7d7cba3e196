/*
 * Decodes the card-entries file, whose BER objects carry ASCII fields such as expiry date, birth
 * date, sex, nationality and residence status. The constructor decodes once, storing each
 * recognized tag as a string field and keeping every tag's raw value in a map. The getters return
 * the strings, and the name methods turn codes into labels through RC2Code or small local
 * switches. buildSignedData lays the raw values out in a fixed order and width for RC2Files when
 * it assembles signed data.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 基本4情報 (記録事項)
 */
public class RC2CardEntries {

    /**
     * These are the tag numbers of the BER objects. buildSignedData lists them in a different
     * order than their numbers, placing 0x0e right after 0x09.
     */
    private static final int TAG_CARD_EXPIRE_DATE = 0x05;
    private static final int TAG_BIRTH_DATE = 0x06;
    private static final int TAG_SEX = 0x07;
    private static final int TAG_NATIONALITY = 0x08;
    private static final int TAG_RESIDENCE_STATUS = 0x09;
    private static final int TAG_PERMISSION_TYPE = 0x0a;
    private static final int TAG_PERMISSION_DATE = 0x0b;
    private static final int TAG_WORK_RESTRICTION = 0x0c;
    private static final int TAG_STAY_PERIOD_EXPIRE_DATE = 0x0d;
    private static final int TAG_STAY_PERIOD = 0x0e;

    /** バイナリ表現 */
    private byte[] encoded;

    private String cardExpireDate;
    private String birthDate;
    private String sex;
    private String nationality;
    private String residenceStatus;
    private String stayPeriod;
    private String permissionType;
    private String permissionDate;
    private String workRestriction;
    private String stayPeriodExpireDate;

    /**
     * Holds raw values by tag, unknown tags included, before any text conversion; a repeated tag
     * keeps its latest value. Only buildSignedData reads this map.
     */
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    /**
     * 基本4情報 (記録事項)を読み込む。
     *
     * @param encoded バイナリ表現
     */
    public RC2CardEntries(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("RC2CardEntries:\n");
        buf.append("  CardExpireDate: " + cardExpireDate + "\n");
        buf.append("  BirthDate: " + birthDate + "\n");
        buf.append("  Sex: " + sex + "\n");
        buf.append("  Nationality: " + nationality + "\n");
        buf.append("  ResidenceStatus: " + residenceStatus + "\n");
        buf.append("  StayPeriod: " + stayPeriod + "\n");
        buf.append("  PermissionType: " + permissionType + "\n");
        buf.append("  PermissionDate: " + permissionDate + "\n");
        buf.append("  WorkRestriction: " + workRestriction + "\n");
        buf.append("  StayPeriodExpireDate: " + stayPeriodExpireDate + "\n");
        return buf.toString();
    }

    /**
     * バイナリ表現を返す。
     *
     * @return バイナリ表現
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 在留カードの有効期限を表す 8 文字の ASCII 文字列を返す。
     *
     * @return 在留カードの有効期限 (YYYYMMDD)
     */
    public String getCardExpireDate() {
        return cardExpireDate;
    }

    /**
     * 生年月日を表す8文字のASCII文字列を返す。
     *
     * @return 生年月日 (YYYYMMDD)
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * 性別を表す 1 文字の ASCII 文字列を返す。
     *
     * @return 性別 (1=男, 2=女, 3=不詳)
     */
    public String getSex() {
        return sex;
    }

    /**
     * 国籍・地域の記号を表す3文字のASCII文字列を返す。
     *
     * @return 国籍・地域の記号
     */
    public String getNationality() {
        return nationality;
    }

    /**
     * 在留資格を表す 10 文字の ASCII 文字列を返す。
     *
     * @return 在留資格
     */
    public String getResidenceStatus() {
        return residenceStatus;
    }

    /**
     * 在留期間の種別を表す 4 文字の ASCII 文字列を返す。
     *
     * @return 在留期間の種別
     */
    public String getStayPeriod() {
        return stayPeriod;
    }

    /**
     * 許可の種類を表す 2 文字の ASCII 文字列を返す。
     *
     * @return 許可の種類
     */
    public String getPermissionType() {
        return permissionType;
    }

    /**
     * 許可の年月日を表す 8 文字の ASCII 文字列を返す。
     *
     * @return 許可の年月日 (YYYYMMDD)
     */
    public String getPermissionDate() {
        return permissionDate;
    }

    /**
     * 就労制限の有無を表す 1 文字の ASCII 文字列を返す。
     *
     * @return 就労制限の有無 (1=就労制限なし, 2=在留資格に基づく就労活動のみ可,
     *         4=指定書により指定された就労活動のみ可, 9=就労不可)
     */
    public String getWorkRestriction() {
        return workRestriction;
    }

    /**
     * 在留期間満了日を表す 8 文字の ASCII 文字列を返す。
     *
     * @return 在留期間満了日 (YYYYMMDD)
     */
    public String getStayPeriodExpireDate() {
        return stayPeriodExpireDate;
    }

    /**
     * 国籍・地域の名称を返す。
     *
     * @return 国籍・地域名。未登録のコードの場合はnull。
     */
    public String getNationalityName() {
        return RC2Code.nationalityName(nationality);
    }

    /**
     * 在留資格の名称を返す。
     *
     * @return 在留資格名。未登録のコードの場合はnull。
     */
    public String getResidenceStatusName() {
        return RC2Code.residenceStatusName(residenceStatus);
    }

    /**
     * 許可の種類を表す2文字のASCII文字列の名称を返す。
     *
     * @return 許可の種類名。未登録のコードの場合はnull。
     */
    public String getPermissionTypeName() {
        return RC2Code.permissionTypeName(permissionType);
    }

    /**
     * 在留期間の種別を表す4文字のASCII文字列の名称を返す。
     *
     * @return 在留期間の種別名。未登録のコードの場合はnull。
     */
    public String getStayPeriodName() {
        return RC2Code.stayPeriodName(stayPeriod);
    }

    /**
     * 性別の名称を返す。
     *
     * @return 性別名(男/女/不詳)。未登録の場合はnull。
     */
    public String getSexName() {
        if (sex == null) {
            return null;
        }
        // Matching is on the exact string, so any other value, including one with extra
        // characters, gives null.
        switch (sex) {
        case "1":
            return "男";
        case "2":
            return "女";
        case "3":
            return "不詳";
        default:
            return null;
        }
    }

    /**
     * 就労制限の有無の名称を返す。
     *
     * @return 就労制限の有無の名称。未登録の場合はnull。
     */
    public String getWorkRestrictionName() {
        if (workRestriction == null) {
            return null;
        }
        switch (workRestriction) {
        case "1":
            return "就労制限なし";
        case "2":
            return "在留資格に基づく就労活動のみ可";
        case "4":
            return "指定書により指定された就労活動のみ可";
        case "9":
            return "就労不可";
        default:
            return null;
        }
    }

    byte[] buildSignedData() {
        // Each row is {tag, width}, and rows are laid end to end in this order, giving offsets 0,
        // 8, 16, 17, 20, 30, 34, 36, 44 and 45.
        final int[][] layout = {
                { TAG_CARD_EXPIRE_DATE, 8 },
                { TAG_BIRTH_DATE, 8 },
                { TAG_SEX, 1 },
                { TAG_NATIONALITY, 3 },
                { TAG_RESIDENCE_STATUS, 10 },
                { TAG_STAY_PERIOD, 4 },
                { TAG_PERMISSION_TYPE, 2 },
                { TAG_PERMISSION_DATE, 8 },
                { TAG_WORK_RESTRICTION, 1 },
                { TAG_STAY_PERIOD_EXPIRE_DATE, 8 },
        };
        // 53 is the sum of the widths, 8+8+1+3+10+4+2+8+1+8. The new array starts zeroed, so
        // missing or short fields are padded with zero bytes.
        byte[] buf = new byte[53];
        int pos = 0;
        for (int[] entry : layout) {
            byte[] v = this.values.get(entry[0]);
            int max = entry[1];
            if (v != null) {
                // Longer values are cut to the slot width, so a field can never spill into the
                // next one; for example, a 12-byte residence status keeps only its first 10 bytes.
                System.arraycopy(v, 0, buf, pos, Math.min(v.length, max));
            }
            // The position advances by the full width even when the tag is missing, which keeps
            // every later offset fixed.
            pos += max;
        }
        return buf;
    }

    /* 以下、内部実装 */

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            // Every object's value is converted, even one with an unrecognized tag, but only known
            // tags keep the string.
            String s = RC2Util.text(obj.getValue());
            switch (tag) {
            case TAG_CARD_EXPIRE_DATE:
                this.cardExpireDate = s;
                break;
            case TAG_BIRTH_DATE:
                this.birthDate = s;
                break;
            case TAG_SEX:
                this.sex = s;
                break;
            case TAG_NATIONALITY:
                this.nationality = s;
                break;
            case TAG_RESIDENCE_STATUS:
                this.residenceStatus = s;
                break;
            case TAG_PERMISSION_TYPE:
                this.permissionType = s;
                break;
            case TAG_PERMISSION_DATE:
                this.permissionDate = s;
                break;
            case TAG_WORK_RESTRICTION:
                this.workRestriction = s;
                break;
            case TAG_STAY_PERIOD_EXPIRE_DATE:
                this.stayPeriodExpireDate = s;
                break;
            case TAG_STAY_PERIOD:
                this.stayPeriod = s;
                break;
            default:
                break;
            }
            // The raw bytes are stored as read, not the converted string, so buildSignedData sees
            // the card's exact bytes.
            this.values.put(tag, obj.getValue());
        }
    }

}
