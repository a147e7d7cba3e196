/*
 * Holds one licence category: its tag, an optional acquisition date and whether the holder has
 * that category. The constructor chooses the state from the value length. The static table maps
 * the consecutive tags 0xE9 to 0xFA to display names used by getName and toString.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * 運転免許の取得に関する情報を保持するクラス.
 */
public class INDLCategory {
    private int tag;
    private DLDate date;
    private boolean licensed;

    private static HashMap<Integer,String> catNames = new HashMap<Integer,String>();
    static {
        catNames.put(0xE9, "二・小・原");
        catNames.put(0xEA, "他");
        catNames.put(0xEB, "二種");
        catNames.put(0xEC, "大型");
        catNames.put(0xED, "普通");
        catNames.put(0xEE, "大特");
        catNames.put(0xEF, "大自二");
        catNames.put(0xF0, "普自二");
        catNames.put(0xF1, "小特");
        catNames.put(0xF2, "原付");
        catNames.put(0xF3, "けん引");
        catNames.put(0xF4, "大二");
        catNames.put(0xF5, "普二");
        catNames.put(0xF6, "大特二");
        catNames.put(0xF7, "けん引二");
        catNames.put(0xF8, "中型");
        catNames.put(0xF9, "中二");
        catNames.put(0xFA, "準中型");
    }

    /**
     * コンストラクタ.
     */
    public INDLCategory(int tag, byte[] encoded) throws IOException {
        this.tag = tag;
        licensed = false;
        // The length decides the state. Seven bytes are parsed as a date and count as licensed.
        // One byte counts as licensed only when it is 0x30. Any other length, including empty,
        // leaves licensed false and date null.
        if (encoded.length == 7) {
            date = new DLDate(encoded);
            licensed = true; // 年月日があれば免許あり
        } else if (encoded.length == 1) {
            if (encoded[0] == (byte)0x30) { // ASCIIコードの"0"
                licensed = true;
            } else {
                licensed = false;  // 免許は持っていない
            }
        }
    }

    /**
     * 免許の取得年月日を文字列化して返す.
     */
    @Override
    public String toString(){
        // Tags 0xE9 to 0xEB print the date when one was decoded and the flag otherwise; every
        // other tag prints only the flag, e.g. tag 0xED with value "0" gives 免許の種別(普通): true.
        if (0xE9 <= tag && tag <= 0xEB) {
            if (date != null) {
                return  "免許の年月日(" + getName() + "): " + date;
            } else {
                return  "免許の年月日(" + getName() + "): " + isLicensed();
            }
        } else {
            return  "免許の種別(" + getName() + "): " + isLicensed();
        }
    }

    public String getName() {
        String name = catNames.get(tag);
        // Tags missing from the table fall back to lower-case hex, e.g. tag 0x100 gives "0x100".
        if (name == null) {
            name = String.format(Locale.US, "0x%x", tag);
        }
        return name;
    }

    /**
     * 免許の年月日を返す.
     */
    public DLDate getDate() {
        return date;
    }

    /**
     * タグを返す.
     */
    public int getTag() {
        return tag;
    }

    /**
     * 免許を取得しているか否かを返す.
     */
    public boolean isLicensed() {
        return licensed;
    }

}
