/*
 * Reads the tagged objects of a driver licence registered-domicile record and keeps the one under
 * tag 0x41 as a DLString, decoded with the external character patterns passed in. The constructor
 * stores the raw bytes and pattern set, sets an empty default, then runs decode. When tag 0x41 is
 * absent the getters return that empty default.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 運転免許のApplicationに格納ファイル内で、本籍情報を保持するクラス.
 */
public class DriverLicenseRegisteredDomicile {
    private byte[] encoded;
    private DLString registeredDomicile;
    private DriverLicenseExternalCharactors extChars;

    /**
     * コンストラクタ. エンコードされデータと外字パターンを受け取り、
     * それを解析して本籍事項を保持する.
     */
    public DriverLicenseRegisteredDomicile(byte[] encoded,
                                           DriverLicenseExternalCharactors extChars) throws IOException {
        this.encoded = encoded;
        this.extChars = extChars;
        // This empty value stays in place when decode finds no 0x41 object, so
        // getRegisteredDomicile never returns null after construction.
        registeredDomicile = new DLString(new byte[0]);
        // decode must run after extChars is assigned, because it passes extChars to the DLString
        // it builds.
        decode();
    }

    /**
     * DriverLicenseRegisteredDomicile情報を文字列化して返す.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseRegisteredDomicile:\n");
        buf.append("  本籍: " + registeredDomicile + "\n");
        return buf.toString();
    }

    /**
     * DriverLicenseRegisteredDomicileファイルのエンコード済みデータを返す.
     */
    public byte[] getEncoded() { return encoded; }

    /**
     * 本籍事項をDLStringとして返す.
     */
    public DLString getRegisteredDomicile() {
        return registeredDomicile;
    }

    /**
     * 本籍事項を返す. 外字を含む場合はHTML形式、含まない場合は通常の文字列を返す.
     * 引数の外字パターンは使用しない.
     */
    public String getRegisteredDomicileHtml(DriverLicenseExternalCharactors extChars)
        throws IOException {
        if (registeredDomicile.hasExtChars()) {
            return registeredDomicile.toHTML();
        }
        return registeredDomicile.toString();
    }

    /**
     * This always throws UnsupportedOperationException, whatever the argument; JSON comes from the
     * DLString returned by getRegisteredDomicile instead.
     */
    public String getRegisteredDomicileJson(DriverLicenseExternalCharactors extChars)
        throws IOException {
        throw new UnsupportedOperationException("Use getRegisteredDomicile().toJSON(), please.");
    }

    /**
     * エンコード済のデータを解析する
     */
    private void decode() throws IOException {
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        DriverLicenseTagObject obj;

        // readObject returning null ends the loop, so every object in the record is visited once.
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();

            switch (tag) {
            // If tag 0x41 occurs more than once, the last occurrence replaces earlier ones; all
            // other tags are ignored.
            case 0x41:
                registeredDomicile = new DLString(data, extChars);
                break;
            default:
                break;
            }
        }
    }
}
