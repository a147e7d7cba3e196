/*
 * Decodes a sequence of tagged objects, read with DriverLicenseParser, into a changed flag and
 * nine lists of DriverLicenseChangedEntry, choosing the list by tag range. All decoding happens in
 * the constructor, which creates the lists before calling decode. The shared extChars is handed to
 * each entry so its value can later render external characters. Getters return the lists
 * themselves, while the plural String getters re-decode each entry's bytes as plain text. toString
 * prints the lists only when the changed flag is set.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 追記の各項目を抽象化します。
 */
public class DriverLicenseChangedEntries {
	private byte[] encoded;

	/**
	 * Stays false unless an object with tag 0x50 or 0xaa and first value byte 0x11 is read. Once
	 * true, later objects never reset it.
	 */
	private boolean changed;
	/**
	 * Each list keeps its entries in the order their tags appeared, and only decode fills them.
	 */
	private List<DriverLicenseChangedEntry> newPscNameList;
	private List<DriverLicenseChangedEntry> newNameList;
	private List<DriverLicenseChangedEntry> newKanaList;
	private List<DriverLicenseChangedEntry> newAddrList;
	private List<DriverLicenseChangedEntry> newConditionList;
	private List<DriverLicenseChangedEntry> conditionCancellationList;
	private List<DriverLicenseChangedEntry> remarkList;
	private List<DriverLicenseChangedEntry> reserveList;
	private List<DriverLicenseChangedEntry> newRegisteredDomicileList;

	/**
	 * Passed unchanged to every entry built in decode. If it is null, entry values render external
	 * characters as missing in HTML and JSON.
	 */
	private DriverLicenseExternalCharactors extChars;

	/**
	 * コンストラクタです。外字を含むので外字初期化用のインスタンスも渡します。
	 * @param encoded バイト列
	 * @param extChars 外字の初期化用インスタンス
	 * @throws IOException バイト列の解析失敗時
	 */
	public DriverLicenseChangedEntries(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException {
		this.encoded = encoded;
		// The lists must exist before decode runs, because decode appends to them.
		this.newPscNameList = new ArrayList<>();
		this.newNameList = new ArrayList<>();
		this.newKanaList = new ArrayList<>();
		this.newAddrList = new ArrayList<>();
		this.newConditionList = new ArrayList<>();
		this.conditionCancellationList = new ArrayList<>();
		this.remarkList = new ArrayList<>();
		this.reserveList = new ArrayList<>();
		this.newRegisteredDomicileList = new ArrayList<>();
		this.extChars = extChars;
		decode();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DriverLicenseChangedEntries:\n");
		buf.append("  追記の有無: " + changed + "\n");
		// When no change marker was read, the lists are left out of the output even if decode
		// filled some of them.
		if (!changed) {
			return buf.toString();
		}
		for (DriverLicenseChangedEntry newPscName : newPscNameList) {
			buf.append("  住所地公安委員会名: " + newPscName + "\n");
		}
		for (DriverLicenseChangedEntry newName : newNameList) {
			buf.append("  新氏名: " + newName + "\n");
		}
		for (DriverLicenseChangedEntry newKana : newKanaList) {
			buf.append("  新呼び名: " + newKana + "\n");
		}
		for (DriverLicenseChangedEntry newAddr : newAddrList) {
			buf.append("  新住所: " + newAddr + "\n");
		}
		for (DriverLicenseChangedEntry newCondition : newConditionList) {
			buf.append("  新条件: " + newCondition + "\n");
		}
		for (DriverLicenseChangedEntry conditionCancellation : conditionCancellationList) {
			buf.append("  条件解除: " + conditionCancellation + "\n");
		}
		for (DriverLicenseChangedEntry remark : remarkList) {
			buf.append("  備考: " + remark + "\n");
		}
		for (DriverLicenseChangedEntry reserve : reserveList) {
			buf.append("  予備: " + reserve + "\n");
		}
		for (DriverLicenseChangedEntry newRegisteredDomicile : newRegisteredDomicileList) {
			buf.append("  新本籍: " + newRegisteredDomicile + "\n");
		}
		return buf.toString();
	}

	protected byte[] getEncoded() {
		return encoded;
	}

	/**
	 * 追記の有無
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * 住所地公安委員会
	 * @return the pscName
	 */
	public List<DriverLicenseChangedEntry> getNewPscNameList() {
		// Returns the internal list rather than a copy, so changes made by the caller are seen by
		// toString and getNewPscNames.
		return newPscNameList;
	}

	/**
	 * Decodes bytes 1 onward of each entry as one DLString, which covers the date, value and psc
	 * bytes together and carries no external-character data, so external characters show as
	 * numbered placeholders. An entry that fails to decode is skipped, so the result can be
	 * shorter than the entry list.
	 */
	public List<String> getNewPscNames() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newPscNameList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 新氏名リスト
	 * @return the newNameList
	 */
	public List<DriverLicenseChangedEntry> getNewNameList() {
		return newNameList;
	}

	/**
	 * Works like getNewPscNames over newNameList, and every decoding failure is caught inside the
	 * loop.
	 */
	public List<String> getNewNames() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newNameList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 新呼び名リスト
	 * @return the newKanaList
	 */
	public List<DriverLicenseChangedEntry> getNewKanaList() {
		return newKanaList;
	}

	/**
	 * Works like getNewPscNames, but over newKanaList.
	 */
	public List<String> getNewCallNames() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newKanaList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 新住所リスト
	 * @return the newAddrList
	 */
	public List<DriverLicenseChangedEntry> getNewAddrList() {
		return newAddrList;
	}

	/**
	 * Works like getNewPscNames, but over newAddrList.
	 */
	public List<String> getNewAddrs() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newAddrList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 新条件リスト
	 * @return the newConditionList
	 */
	public List<DriverLicenseChangedEntry> getNewConditionList() {
		return newConditionList;
	}

	/**
	 * Works like getNewPscNames, but over newConditionList.
	 */
	public List<String> getNewConditions() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newConditionList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 解除条件リスト
	 * @return the conditionCancellationList
	 */
	public List<DriverLicenseChangedEntry> getConditionCancellationList() {
		return conditionCancellationList;
	}

	/**
	 * Works like getNewPscNames, but over conditionCancellationList.
	 */
	public List<String> getConditionCancellations() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : conditionCancellationList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 備考リスト
	 * @return the remarkList
	 */
	public List<DriverLicenseChangedEntry> getRemarkList() {
		return remarkList;
	}

	/**
	 * Works like getNewPscNames, but over remarkList.
	 */
	public List<String> getRemarks() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : remarkList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * 予備リスト
	 * @return the reserveList
	 */
	public List<DriverLicenseChangedEntry> getReserveList() {
		return reserveList;
	}

	/**
	 * 新本籍リスト
	 * @return the newRegisteredDomicileList
	 */
	public List<DriverLicenseChangedEntry> getNewRegisteredDomicileList() {
		return newRegisteredDomicileList;
	}

	/**
	 * Works like getNewPscNames, but over newRegisteredDomicileList.
	 */
	public List<String> getNewRegisteredDomiciles() {
		ArrayList<String> list = new ArrayList<>();
		for (DriverLicenseChangedEntry entry : newRegisteredDomicileList) {
			try {
				DLString str = new DLString(entry.getEncodedString());
				list.add(str.toString());
			} catch (Exception e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * Reads objects until the parser returns null and routes each one by tag, ignoring any tag
	 * outside the listed cases. An entry shorter than 25 bytes makes DriverLicenseChangedEntry
	 * throw, which aborts decode and with it the constructor.
	 */
	private void decode() throws IOException {
		DriverLicenseParser parser = new DriverLicenseParser(encoded);
		DriverLicenseTagObject obj;

		while ((obj = parser.readObject()) != null) {
			int tag = obj.getTag();
			byte data[] = obj.getValue();

			switch (tag) {
			case 0x50:
			case 0xaa: {
				// Example: a value starting with 0x11 sets changed, while an empty value or a
				// first byte of 0x10 leaves the flag as it was.
				if (data.length > 0 && data[0] == 0x11) {
					this.changed = true;
				}
				break;
			}

			// All fifteen tags from 0x51 to 0x5f go into the same list, and the tag number itself
			// is not stored with the entry.
			case 0x51:
			case 0x52:
			case 0x53:
			case 0x54:
			case 0x55:
			case 0x56:
			case 0x57:
			case 0x58:
			case 0x59:
			case 0x5a:
			case 0x5b:
			case 0x5c:
			case 0x5d:
			case 0x5e:
			case 0x5f: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newPscNameList.add(entry);
				break;
			}

			// The eight tags from 0x60 to 0x67 go to the new-name list.
			case 0x60:
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x65:
			case 0x66:
			case 0x67: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newNameList.add(entry);
				break;
			}

			// The eight tags from 0x68 to 0x6f go to the kana list.
			case 0x68:
			case 0x69:
			case 0x6a:
			case 0x6b:
			case 0x6c:
			case 0x6d:
			case 0x6e:
			case 0x6f: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newKanaList.add(entry);
				break;
			}

			// The eight tags from 0x70 to 0x77 go to the address list.
			case 0x70:
			case 0x71:
			case 0x72:
			case 0x73:
			case 0x74:
			case 0x75:
			case 0x76:
			case 0x77: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newAddrList.add(entry);
				break;
			}

			// The eight tags from 0x78 to 0x7f go to the condition list.
			case 0x78:
			case 0x79:
			case 0x7a:
			case 0x7b:
			case 0x7c:
			case 0x7d:
			case 0x7e:
			case 0x7f: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newConditionList.add(entry);
				break;
			}

			// The eight tags from 0x80 to 0x87 go to the cancellation list.
			case 0x80:
			case 0x81:
			case 0x82:
			case 0x83:
			case 0x84:
			case 0x85:
			case 0x86:
			case 0x87: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				conditionCancellationList.add(entry);
				break;
			}

			// The eight tags from 0x88 to 0x8f go to the remark list.
			case 0x88:
			case 0x89:
			case 0x8a:
			case 0x8b:
			case 0x8c:
			case 0x8d:
			case 0x8e:
			case 0x8f: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				remarkList.add(entry);
				break;
			}

			// The eight tags from 0x90 to 0x97 go to the reserve list.
			case 0x90:
			case 0x91:
			case 0x92:
			case 0x93:
			case 0x94:
			case 0x95:
			case 0x96:
			case 0x97: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				reserveList.add(entry);
				break;
			}

			// Tag 0xaa, just below this five-tag range, is handled as a change marker rather than
			// as an entry.
			case 0xab:
			case 0xac:
			case 0xad:
			case 0xae:
			case 0xaf: {
				DriverLicenseChangedEntry entry = new DriverLicenseChangedEntry(data, this.extChars);
				newRegisteredDomicileList.add(entry);
				break;
			}
			}
		}
	}
}
