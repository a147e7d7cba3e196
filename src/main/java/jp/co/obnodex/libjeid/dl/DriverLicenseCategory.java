/*
 * Pairs a category tag with a DLDate and names the category from a fixed table covering tags 0x22
 * to 0x33. A tag outside the table is shown as lowercase hex.
 */
package jp.co.obnodex.libjeid.dl;

import java.util.HashMap;
import java.util.Locale;

/**
 * 免許の年月日を抽象化します。
 */
public class DriverLicenseCategory {
	int tag;
	DLDate date;

	private static HashMap<Integer, String> catNames = new HashMap<>();

	static {
		catNames.put(0x22, "二・小・原");
		catNames.put(0x23, "他");
		catNames.put(0x24, "二種");
		catNames.put(0x25, "大型");
		catNames.put(0x26, "普通");
		catNames.put(0x27, "大特");
		catNames.put(0x28, "大自二");
		catNames.put(0x29, "普自二");
		catNames.put(0x2a, "小特");
		catNames.put(0x2b, "原付");
		catNames.put(0x2c, "け引");
		catNames.put(0x2d, "大二");
		catNames.put(0x2e, "普二");
		catNames.put(0x2f, "大特二");
		catNames.put(0x30, "け引二");
		catNames.put(0x31, "中型");
		catNames.put(0x32, "中二");
		catNames.put(0x33, "準中型");
	}

	public DriverLicenseCategory(int tag, DLDate date) {
		this.tag = tag;
		this.date = date;
	}

	public String toString() {
		return "免許の年月日(" + getName() + "): " + date;
	}

	/**
	 * Example: tag 0x26 gives 普通, while tag 0x40, which is not in the table, gives "0x40".
	 */
	public String getName() {
		String name = catNames.get(tag);
		if (name == null) {
			name = String.format(Locale.US, "0x%x", tag);
		}
		return name;
	}

	public DLDate getDate() {
		return date;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * Delegates to the date, so the category counts as licensed exactly when its date does.
	 */
	public boolean isLicensed() {
		return date.isLicensed();
	}
}
