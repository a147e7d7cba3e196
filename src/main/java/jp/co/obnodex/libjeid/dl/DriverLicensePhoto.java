/*
 * Pulls the photo value out of a tag-value encoded block and turns it into images on request. The
 * constructor keeps the input bytes and decodes them at once, reading two-byte tags and keeping
 * only the value of tag 0x5F40; every other tag is ignored. getPhoto returns those bytes
 * untouched, while getBitmap and getPhotoBitmapARGB run them through the JJ2000 JPEG 2000 decoder
 * on every call, with no caching between calls.
 */
package jp.co.obnodex.libjeid.dl;

import android.graphics.Bitmap;

import java.io.IOException;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.util.JJ2000Decoder;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 運転経歴証明書の写真
 */
public class DriverLicensePhoto {

    private byte[] encoded;
    /**
     * Stays null when no 0x5F40 tag is present; toString then reports 0 bytes.
     */
    private byte[] photo;

    public DriverLicensePhoto(final byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DriverLicensePhoto:\n");
        buf.append("  写真: " + (photo == null ? 0 : photo.length) + "byte\n");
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
     * 写真データを返す。
     *
     * 写真データはJPEG形式であるとは限らない点に注意。
     *
     * @return 写真データ
     */
    public byte[] getPhoto() {
        return this.photo;
    }

    /**
     * 写真データをAndroidのBitmapインスタンスとして返す。
     * このBitmapインスタンスは以後、ImageViewなど他のView
     * インスタンスに設定して使用可能である。例は以下の通り。
     * <pre>
     * DriverLicense license = (DriverLicense)data;
     * DriverLicensePhoto photo = (DriverLicensePhoto)license.getPhoto();
     * Bitmap bitmap = photo.getBitmap();
     * imageView = (ImageView)findViewById(R.id.imageView1);
     * imageView.setImageBitmap(bitmap);
     * </pre>
     *
     * @return Bitmapインスタンス
     * @throws IOException デコードに失敗した場合
     * @see ImageView#setImageBitmap(Bitmap bm)
     */
    public Bitmap getBitmap() throws IOException {
        DataBlkInt[] blks = JJ2000Decoder.decode(this.photo);
        BitmapARGB argb = new BitmapARGB(blks);
        // The ARGB pixel array goes to Bitmap.createBitmap with Config.ARGB_8888, which takes one
        // int per pixel, width times height in all.
        return Bitmap.createBitmap(argb.getData(),
                                   argb.getWidth(),
                                   argb.getHeight(),
                                   Bitmap.Config.ARGB_8888);
    }

    /**
     * 写真データをARGBのBitmapとして返す。
     *
     * @return BitmapARGBインスタンス
     * @throws IOException デコードに失敗した場合
     */
    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        DataBlkInt[] blks = JJ2000Decoder.decode(this.photo);
        return new BitmapARGB(blks);
    }

    private void decode() throws IOException {
        DriverLicenseParser parser = new DriverLicenseParser(encoded);
        // Tags in this block are read as two bytes, as the 0x5F40 photo tag needs.
        parser.setTagSize(2);
        DriverLicenseTagObject obj;
        // Reads until the parser returns null; if the photo tag repeats, the last value wins.
        while ((obj = parser.readObject()) != null) {
            int tag = obj.getTag();
            byte[] data = obj.getValue();
            switch(tag) {
            case 0x5F40: // 写真
                this.photo = data;
                break;
            default:
            }
        }
    }

}
