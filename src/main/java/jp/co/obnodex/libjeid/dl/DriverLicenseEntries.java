/*
 * Decodes the registered-items file into separate fields by walking its TLV objects with
 * DriverLicenseParser and dispatching on one-byte tags 0x11–0x33. The external-character set
 * passed in is handed to DLString only for name, alias and address, so those three can carry
 * embedded glyphs. The constructor sets empty defaults for name, alias, address, conditions and
 * categories before decode() runs, so these are non-null even when their tag is absent, while the
 * other fields stay null or zero. Getters return the live fields, and toString builds a labelled
 * dump from them.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 運転免許証の登録事項ファイル。
 */
public class DriverLicenseEntries {
    /*
     * 運転の登録事項DFのEF0001
     */
    private byte[] encoded;
    /**
     * One unsigned byte, printed by toString as two hex digits.
     */
    private int jisx0208year;
    private DLString name;
    private String kana;
    private DLString aliasName;
    private String callName;
    private DLDate birthDate;
    private DLString addr;
    private DLDate issueDate;
    private String refNumber;
    private String colorClass;
    private DLDate expireDate;
    /**
     * Holds only non-empty values from tags 0x1C–0x1F, in file order.
     */
    private List<String> conditions;
    private String pscName;
    private String licenseNumber;
    /**
     * One entry per category tag, in the order the tags appear.
     */
    private ArrayList<DriverLicenseCategory> categories;

    /**
     * Kept for decode(), which runs in the constructor, so it must be assigned before decode() is
     * called.
     */
    private DriverLicenseExternalCharactors extChars;

    /**
     * コンストラクタ。
     */
    public DriverLicenseEntries(final byte[] encoded,
                                DriverLicenseExternalCharactors extChars) throws IOException {
        this.encoded = encoded;
        // Empty defaults keep getNameHtml, getAddrHtml and toString from hitting null when a tag
        // is missing.
        this.name = new DLString(new byte[0]);
        this.aliasName = new DLString(new byte[0]);
        this.addr = new DLString(new byte[0]);
        this.conditions = new ArrayList<String>();
        this.categories = new ArrayList<DriverLicenseCategory>();

        this.extChars = extChars;
        decode();
    }

    /**
     * toString
     */
    @Override
    public String toString() {
        // Fields whose tag was absent print as "null" through string concatenation.
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseEntries:\n");
        buf.append("  JIS X 0208 制定年番号: " +
                   String.format("%02x", this.jisx0208year) + "\n");
        buf.append("  氏名: " + this.getName() + "\n");
        buf.append("  呼び名(カナ): " + this.getKana() + "\n");
        buf.append("  通称名: " + this.getAliasName() + "\n");
        buf.append("  統一氏名(カナ): " + this.getCallName() + "\n");
        buf.append("  生年月日: " + this.getBirthDate() + "\n");
        buf.append("  住所: " + this.getAddr() + "\n");
        buf.append("  交付年月日: " + this.getIssueDate() + "\n");
        buf.append("  照会番号: " + this.getRefNumber() + "\n");
        buf.append("  免許証の色区分: " + this.getColorClass() + "\n");
        buf.append("  有効期間の末日: " + this.getExpireDate() + "\n");
        for (String condition : this.getConditions()) {
            buf.append("  免許の条件: " + condition + "\n");
        }
        buf.append("  公安委員会名: " + this.getPscName() + "\n");
        buf.append("  免許証の番号: " + this.getLicenseNumber() + "\n");
        for (DriverLicenseCategory category : this.getCategories()) {
            buf.append("  " + category.toString() + "\n");
        }
        return buf.toString();
    }

    /**
     * エンコードされた情報。
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * JIS X 0208 制定年番号
     */
    public int getJISX0208Year() {
        return jisx0208year;
    }

    /**
     * 氏名
     *
     * @return name
     */
    public DLString getName() {
        return name;
    }

    /**
     * 氏名をHTMLフラグメントに変換して返します。
     *
     * @return HTMLフラグメント文字列
     */
    public String getNameHtml(DriverLicenseExternalCharactors extChars) throws IOException {
        // Chooses the HTML form only when the string holds external characters; otherwise returns
        // plain text.
        if (this.name.hasExtChars()) {
            return this.name.toHTML();
        } else {
            return this.name.toString();
        }
    }

    /**
     * 氏名をJSONオブジェクト文字列に変換して返します。
     *
     * @return JSON文字列
     */
    public String getNameJson(DriverLicenseExternalCharactors extChars) throws IOException {
        throw new UnsupportedOperationException("Use getName().toJSON(), please.");
    }

    /**
     * 呼び名
     *
     * @return 呼び名(カタカナ)
     */
    public String getKana() {
        return kana;
    }

    /**
     * 通称
     */
    public DLString getAliasName() {
        return aliasName;
    }
    /**
     * 統一氏名
     *
     * @return 統一氏名(カタカナ)
     */
    public String getCallName() {
        return callName;
    }

    /**
     * 生年月日
     */
    public DLDate getBirthDate() {
        return birthDate;
    }

    /**
     * 住所
     */
    public DLString getAddr() {
        return addr;
    }

    /**
     * 住所をHTMLフラグメントに変換して返します。
     *
     * @return HTMLフラグメント文字列
     */
    public String getAddrHtml(DriverLicenseExternalCharactors extChars) throws IOException {
        if (this.addr.hasExtChars()) {
            return this.addr.toHTML();
        } else {
            return this.addr.toString();
        }
    }

    /**
     * 住所をJSONオブジェクト文字列に変換して返します。
     *
     * @return JSON文字列
     */
    public String getAddrJson(DriverLicenseExternalCharactors extChars) throws IOException {
        throw new UnsupportedOperationException("Use getAddr().toJSON(), please.");
    }

    /**
     * 交付日
     */
    public DLDate getIssueDate() {
        return issueDate;
    }

    /**
     * 交付照会番号
     */
    public String getRefNumber() {
        return refNumber;
    }

    /**
     * 免許証の色区分
     */
    public String getColorClass() {
        return colorClass;
    }

    /**
     * 有効期限の末日
     *
     * @return 有効期限の末日
     */
    public DLDate getExpireDate() {
        return expireDate;
    }

    /**
     * 免許の条件
     */
    public List<String> getConditions() {
        return conditions;
    }

    /**
     * 公安委員会名
     */
    public String getPscName() {
        return pscName;
    }

    /**
     * 免許証の番号
     */
    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * 運転できる車の種類
     */
    public List<DriverLicenseCategory> getCategories() {
        return categories;
    }

    /**
     * 運転できる車の種類(個別情報)
     */
    public DriverLicenseCategory getCategory(int tag) {
        // Linear scan that returns the first category with a matching tag, or null when none
        // matches.
        for (DriverLicenseCategory category : this.getCategories()) {
            if (category.getTag() == tag) {
                return category;
            }
        }
        return null;
    }

    /**
     * 復号します。
     *
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        DriverLicenseParser p;
        DriverLicenseTagObject obj;
        int tag;
        byte[] data;

        // Default one-byte tags; the loop ends at the end of the data or at a 0xFF tag byte.
        p = new DriverLicenseParser(this.encoded);
        while (null != (obj = p.readObject())) {
            tag = obj.getTag();
            data = obj.getValue();
            // A repeated single-value tag overwrites the earlier value, while conditions and
            // categories append.
            switch (tag) {
            case 0x11: // JIS X 0208 制定年番号
                // Masked to 0–255 so bytes above 0x7F do not turn negative.
                this.jisx0208year = data[0] & 0xff;
                break;
            case 0x12: // 氏名
                // Only name, alias and address receive extChars; the kana and other text fields
                // are built without them.
                this.name = new DLString(data, extChars);
                break;
            case 0x13: // 呼び名(カナ)
                this.kana = new DLString(data).toString();
                break;
            case 0x14: // 通称名
                this.aliasName = new DLString(data, extChars);
                break;
            case 0x15: // 統一氏名(カナ)
                this.callName = new DLString(data).toString();
                break;
            case 0x16: // 生年月日
                this.birthDate = new DLDate(data);
                break;
            case 0x17: // 住所
                this.addr = new DLString(data, extChars);
                break;
            case 0x18: // 交付年月日
                this.issueDate = new DLDate(data);
                break;
            case 0x19: // 照会番号
                // Reference and licence numbers are read with the platform default charset rather
                // than through DLString.
                refNumber = new String(data);
                break;
            case 0x1A: // 免許証の色区分(可視文字)
                this.colorClass = new DLString(data).toString();
                break;
            case 0x1B: // 有効期限の末日
                this.expireDate = new DLDate(data);
                break;
            case 0x1C: // 免許の条件
            case 0x1D: // 免許の条件
            case 0x1E: // 免許の条件
            case 0x1F: // 免許の条件
                // Empty values are skipped, so a blank condition slot adds nothing.
                if (0 < data.length) {
                    this.conditions.add(new DLString(data).toString());
                }
                break;
            case 0x20: // 公安委員会名
                this.pscName = new DLString(data).toString();
                break;
            case 0x21: // 免許証の番号
                this.licenseNumber = new String(data);
                break;
            case 0x22: // 運転できる車の種類
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
            case 0x2A:
            case 0x2B:
            case 0x2C:
            case 0x2D:
            case 0x2E:
            case 0x2F:
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
                // Each category value is parsed as a DLDate and stored together with its tag,
                // which getCategory matches on.
                DLDate date = new DLDate(data);
                this.categories.add(new DriverLicenseCategory(tag, date));
                break;
            default: // TODO: log tag
            }
        }
    }
}
