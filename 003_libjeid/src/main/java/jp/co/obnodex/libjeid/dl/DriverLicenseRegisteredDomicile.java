package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 運転経歴証明書の本籍
 */
public class DriverLicenseRegisteredDomicile {

    private byte[] encoded;
    private DLString registeredDomicile;
    private DriverLicenseExternalCharactors extChars;

    public DriverLicenseRegisteredDomicile
        (final byte[] encoded,
         final DriverLicenseExternalCharactors extChars)
        throws IOException {
        this.encoded = encoded;
        this.extChars = extChars;
        // Starts as an empty string so the getter and toString have a value even when no 0x41 tag
        // is present.
        this.registeredDomicile = new DLString(new byte[0]);
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicenseRegisteredDomicile:\n");
        buf.append("  本籍: " + this.registeredDomicile + "\n");
        return buf.toString();
    }

    /**
     * 元データを表すbyte配列を返す.
     *
     * @return 元データを表すbyte配列
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 本籍を返す。
     *
     * @return 本籍
     */
    public DLString getRegisteredDomicile() {
        return this.registeredDomicile;
    }

    /**
     * 本籍をHTML文字列として返す。
     *
     * 本籍の文字列に外字が含まれる場合、外字をHTML文字列に変換する。
     *
     * @param extChars 外字
     * @return 本籍のHTML文字列
     *
     * @see DLString#toHTML()
     */
    public String getRegisteredDomicileHtml
        (final DriverLicenseExternalCharactors extChars) throws IOException {
        // Only strings that hold external characters go through HTML conversion. The conversion
        // uses the characters given to the constructor at decode time.
        if (this.registeredDomicile.hasExtChars()) {
            return this.registeredDomicile.toHTML();
        }
        else {
            return this.registeredDomicile.toString();
        }
    }

    /**
     * 未サポート。getRegisteredDomicile().toJSON()を使用すること。
     *
     * @see DLString#toJSON()
     * @throws UnsupportedOperationException 常に
     */
    public String getRegisteredDomicileJson
        (final DriverLicenseExternalCharactors extChars) throws IOException {
        throw new UnsupportedOperationException
            ("Use getRegisteredDomicile().toJSON(), please.");
    }

    private void decode() throws IOException {
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        DriverLicenseTagObject obj;
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();
            switch(tag) {
            // A repeated tag overwrites the earlier value.
            case 0x41:  // 本籍
                this.registeredDomicile = new DLString(data, this.extChars);
                break;
            default:
            }
        }
    }

}
