/*
 * Collects up to seven external-character glyphs from two card files into fixed slots. In EF0003,
 * tags 0x48 and 0x49 fill slots 0–1; in EF0005, tags 0xA1–0xA5 fill slots 2–6 and tag 0xA0 sets
 * the changed flag. Slots start as null, so get returns null for any glyph the files lack.
 * Everything is decoded in the constructor, and a glyph that fails to decode aborts construction
 * with its exception.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 外字データ
 */
public class DriverLicenseExternalCharactors {
    private byte[] ef3;
    private byte[] ef5;
    private ArrayList<DriverLicenseExternalCharactor> chars;
    /**
     * Set only by a 0xA0 value whose first byte is 0x11.
     */
    private boolean changed;

    /**
     * コンストラクタ。
     *
     * @param ef3 EF0003の内容
     * @param ef5 EF0005の内容
     */
    public DriverLicenseExternalCharactors(final byte[] ef3, final byte[] ef5) throws IOException {
        this.ef3 = ef3;
        this.ef5 = ef5;
        // The list is pre-sized with seven nulls so set() can place each glyph at its fixed slot
        // in any order.
        this.chars = new ArrayList<DriverLicenseExternalCharactor>(Arrays.asList(
            new DriverLicenseExternalCharactor[] {null, null, null, null, null, null, null}
        ));
        this.decode();
    }

    /**
     * toString
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseExternalCharactors:\n");
        DriverLicenseExternalCharactor c;

        // change前の外字
        for (int i = 0; i < 2; i++) {
            c = this.chars.get(i);
            if (c != null) {
                buf.append(c.toString());
            }
        }
        buf.append("\n追記の有無: " + this.changed + "\n");
        if (this.changed){
            // change後の外字
            for (int i = 2; i < 7; i++) {
                c = this.chars.get(i);
                if (c != null) {
                    buf.append(c.toString());
                }
            }
        }
        return buf.toString();
    }

    /**
     * 登録情報の追記の有無を返す。
     *
     * @return 変更がある場合はtrue
     */
    public boolean isChanged() {
        return this.changed;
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

        // Both files use the parser's default one-byte tags.
        p = new DriverLicenseParser(this.ef3);
        while (null != (obj = p.readObject())) {
            tag = obj.getTag();
            data = obj.getValue();
            switch (tag) {
            case 0x48:
                this.chars.set(0, new DriverLicenseExternalCharactor(data));
                break;
            case 0x49:
                this.chars.set(1, new DriverLicenseExternalCharactor(data));
                break;
            default: // TODO: log tag
            }
        }
        p = new DriverLicenseParser(this.ef5);
        while (null != (obj = p.readObject())) {
            tag = obj.getTag();
            data = obj.getValue();
            switch (tag) {
            case 0xA0: // 追記の有無
                // An empty value or any other first byte leaves the flag false; once true, a later
                // 0xA0 cannot reset it.
                if (0 < data.length && data[0] == 0x11) {
                    this.changed = true;
                }
                break;
            case 0xA1:
                this.chars.set(2, new DriverLicenseExternalCharactor(data));
                break;
            case 0xA2:
                this.chars.set(3, new DriverLicenseExternalCharactor(data));
                break;
            case 0xA3:
                this.chars.set(4, new DriverLicenseExternalCharactor(data));
                break;
            case 0xA4:
                this.chars.set(5, new DriverLicenseExternalCharactor(data));
                break;
            case 0xA5:
                this.chars.set(6, new DriverLicenseExternalCharactor(data));
                break;
            default: // TODO: log tag
            }
        }
    }

    /**
     * 外字を取得します。
     *
     * @param index 外字ID
     * @return 外字データ (存在しない場合はnull)
     */
    protected DriverLicenseExternalCharactor get(int index) {
        // Indices outside 0–6, negative ones included, give null instead of an exception.
        try {
            return this.chars.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
