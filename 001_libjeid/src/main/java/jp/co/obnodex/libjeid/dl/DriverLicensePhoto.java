package jp.co.obnodex.libjeid.dl;

import android.graphics.Bitmap;

import java.io.IOException;

import jp.co.obnodex.jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.priv.JJ2000Decoder;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 運転免許AP格納ファイル内で、顔写真を保持するクラス.
 */
public class DriverLicensePhoto {
    private byte[] encoded;
    private byte[] photo;

    /**
     * コンストラクタ.
     * 顔写真ファイルのエンコード済みデータを受け取り、それを解析する.
     */
    public DriverLicensePhoto(byte[] encoded) throws IOException {
        // Parsing runs in the constructor, so a built instance always has a non-null photo. A file
        // without tag 5F40 fails here with IOException.
        this.encoded = encoded;
        decode();
    }

    /**
     * DriverLicensePhoto情報を文字列化して返す.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicensePhoto:\n");
        buf.append("  写真: " + photo.length + "byte\n");
        return buf.toString();
    }

    /**
     * DriverLicensePhotoファイルのエンコード済みデータを返す.
     */
    public byte[] getEncoded() { return encoded; }

    /**
     * 顔写真のJPEG2000データを返す.
     */
    public byte[] getPhoto() { return photo; }

    /**
     * 顔写真をBitmapとして返す.
     */
    public Bitmap getBitmap() throws IOException {
        // The JPEG2000 data is decoded again on every call and nothing is cached.
        DataBlkInt[] blks = JJ2000Decoder.decode(photo);
        BitmapARGB argb = new BitmapARGB(blks);
        // Width and height are taken from the decoded image, not from the file.
        Bitmap bitmap = Bitmap.createBitmap(argb.getData(),
                                            argb.getWidth(), argb.getHeight(),
                                            Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * 顔写真をBitmapARGBとして返す.
     */
    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        DataBlkInt[] blks = JJ2000Decoder.decode(photo);
        BitmapARGB argb = new BitmapARGB(blks);
        return argb;
    }

    /**
     * エンコード済のデータを解析する.
     */
    private void decode() throws IOException {
        DLParser parser = new DLParser(encoded);
        // This file uses two-byte tags such as 5F40, so the tag size must be set before the first
        // readObject.
        parser.setTagSize(2);
        DLTagObject obj;

        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();

            switch (tag) {
            case 0x5F40:
                // If tag 5F40 appears more than once, the last occurrence wins.
                photo = data; break;
            default:
                // 未知のタグがきたら、読み飛ばす。
                break;
            }
        }
        if (photo == null) {
            throw new IOException("photo (tag 5F40) not found");
        }
    }
}
