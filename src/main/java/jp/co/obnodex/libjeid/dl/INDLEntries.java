/*
 * Decodes the licence entries file into colour class, expiry date, condition strings, licence
 * number, per-category records and a photo. The constructor creates the two empty lists before
 * decode fills them. decode dispatches each tagged object by tag and skips unknown tags. Fields
 * whose tag never appears stay null, and the lists stay empty. toString prints only categories
 * that report licensed.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 運転免許AP格納ファイル内で、免許証の有効期限とカテゴリ情報を保持するクラス.
 */
public class INDLEntries {
    private byte[] encoded;
    private String colorClass;
    private DLDate expireDate;
    private List<String> conditions;
    private String licenseNumber;
    private ArrayList<INDLCategory> categories;
    private INDLPhoto photo;

    /**
     * コンストラクタ.
     */
    public INDLEntries(byte[] encoded) throws IOException {
        this.encoded = encoded;
        // Both lists must exist before decode runs, since decode adds to them directly.
        conditions = new ArrayList<String>();
        categories = new ArrayList<INDLCategory>();
        decode();
    }

    /**
     * INDLEntries情報を文字列化して返す
     */
    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("INDLEntries:\n");
        buf.append("  免許証の色区分: "  + getColorClass() + "\n");
        buf.append("  有効期間の末日: " + getExpireDate() + "\n");
        for (String condition: getConditions()) {
            buf.append("  免許の条件: "  + condition + "\n");
        }
        buf.append("  免許証の番号: "  + getLicenseNumber() + "\n");
        for (INDLCategory category: getCategories()) {
            // Unlicensed categories stay in the list and are only left out of this text.
            if (category.isLicensed()) {
                buf.append("  " + category.toString() + "\n");
            }
        }
        return buf.toString();
    }

    /**
     * INDLEntriesファイルのエンコード済みデータを返す.
     */
    public byte[] getEncoded() { return encoded; }

    /**
     * Text decoded from tag 0xC4 through DLString; null when that tag is absent.
     */
    public String getColorClass() {
        return colorClass;
    }

    /**
     * 有効期間の末日を返す.
     */
    public DLDate getExpireDate() {
        return expireDate;
    }

    /**
     * 免許の条件を返す.
     */
    public List<String> getConditions() {
        return conditions;
    }

    /**
     * 免許証の番号。
     */
    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * Returns the list decode filled, so changes made by a caller alter this object.
     */
    public List<INDLCategory> getCategories() {
        return categories;
    }

    /**
     * Linear scan that returns the first record with a matching tag, or null; e.g.
     * getCategory(0xED) returns the 普通 record when the file has one.
     */
    public INDLCategory getCategory(int tag) {
        for (INDLCategory category: getCategories()) {
            if (category.getTag() == tag) {
                return category;
            }
        }
        return null;
    }

    /**
     * Null when the file has no tag 0x107.
     */
    public INDLPhoto getPhoto() {
        return photo;
    }

    /**
     * エンコード済のデータを解析する.
     */
    private void decode() throws IOException {
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        // Tag size 2 is needed here because tags such as 0x107 do not fit in one byte.
        parser.setTagSize(2);
        DriverLicenseTagObject obj;

        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();

            switch (tag) {
            case 0xC4:
                colorClass = new DLString(data).toString(); break;
            case 0xC5:
                expireDate = new DLDate(data); break;
            case 0xC6:
            case 0xC7:
            case 0xC8:
            case 0xC9:
            case 0xCC:
            case 0xCD:
            case 0xCE:
            case 0xCF:
            case 0xD0:
            case 0xD1:
            case 0xD2:
            case 0xD3:
                // Empty condition values are skipped, so conditions holds only non-empty strings,
                // in file order.
                if (data.length > 0) {
                    conditions.add(new DLString(data).toString());
                }
                break;
            case 0xE7:
                // Unlike the DLString fields, the licence number is built with the platform
                // default charset.
                licenseNumber = new String(data); break;
            case 0xE9:
            case 0xEA:
            case 0xEB:
            case 0xEC:
            case 0xED:
            case 0xEE:
            case 0xEF:
            case 0xF0:
            case 0xF1:
            case 0xF2:
            case 0xF3:
            case 0xF4:
            case 0xF5:
            case 0xF6:
            case 0xF7:
            case 0xF8:
            case 0xF9:
            case 0xFA:
                // Every category tag adds a new record, so a repeated tag gives two entries and
                // getCategory returns the first.
                categories.add(new INDLCategory(tag, data));
                break;
            case 0x107:
                photo = new INDLPhoto(data); break;
            default:
                // 未知のタグがきたら、読み飛ばす。
                break;
            }
        }
    }
}
