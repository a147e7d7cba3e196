package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * 埋め込みデータグループファイルを表現するクラス
 */
public abstract class EPDataGroup {

    /**
     * データグループのファイルID
     */
    public String fid;
    /**
     * データグループの短縮形のファイルID
     */
    public byte   sfid;
    /**
     * ASN.1 (BER)エンコードされたデータ
     */
    protected byte[] encoded;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのバイナリデータを与える。
     *
     * @param encoded 埋め込みデータグループファイルのバイナリ
     */
    public EPDataGroup(byte[] encoded) throws IOException {
        // Subclasses set fid and sfid after this call. Until they do, these fields are null and 0.
        this.encoded = encoded;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup:\n");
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
     * データグループのファイルIDを返す。
     * 例は"0101"のようなEF_DG1の4桁のファイルID
     *
     * @return データグループのファイルID
     */
    public String getFID() {
        // fid is a public field, so callers can assign it and change what this method returns.
        return this.fid;
    }

    /**
     * データグループの短縮形ファイルIDを返す。
     * 例は0x01のような1バイトの値
     *
     * @return データグループの短縮形ファイルID
     */
    public byte getShortFID() {
        return this.sfid;
    }
}
