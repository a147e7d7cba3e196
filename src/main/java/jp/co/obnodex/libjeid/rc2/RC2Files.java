/*
 * Gives typed access to the files read from a next-generation residence card. Each getter fetches
 * a file's bytes with the inherited get, using either a bare file ID or an application ID plus "/"
 * plus a file ID, and wraps them in the matching parser class. Most files are mandatory through
 * require, which turns a missing file into FileNotFoundException, while the permission and
 * update-status getters return null when their file is missing. The private helpers build signed
 * data by joining the card entries' 53 bytes with the face and name images, each cut or padded to
 * a fixed length.
 */
package jp.co.obnodex.libjeid.rc2;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * 在留カード次世代の全ファイルを読み込むクラス。
 */
public class RC2Files extends CardFiles {

    /**
     * 基本4情報AP
     */
    private static final String DF1_AID = "D392F0004F0200000000000000000000";

    /**
     * 資格等情報AP
     */
    private static final String DF2_AID = "D392F0004F0300000000000000000000";

    /**
     * 真正性確認用情報AP
     */
    private static final String DF3_AID = "D392F0004F0400000000000000000000";

    /**
     * These are fixed slot sizes, in bytes, for the face and name images in the signed data. With
     * the 53-byte entries block, the total comes to 53 + 3000 + 2500 = 5553 bytes.
     */
    private static final int SIGNED_FACE_LEN = 3000;
    private static final int SIGNED_NAME_LEN = 2500;

    /**
     * 在留カードの全ファイルをTLV形式でダンプする。
     */
    @Override
    public byte[] dump() throws IOException {
        return super.dump();
    }

    /**
     * 格納された全ファイルを含むバイト列から読み込む。
     *
     * @param buf 全ファイルを含むバイト列
     * @return ファイル群
     * @throws 入出力例外
     */
    public static RC2Files load(byte[] buf) throws IOException {
        RC2Files files = new RC2Files();
        // A fresh instance is handed to the inherited two-argument load, and its result is
        // returned.
        return load(buf, files);
    }

    /**
     * 共通データの読み込み
     */
    public RC2CommonData getCommonData() throws IOException {
        return new RC2CommonData(require("000B"));
    }

    /**
     * 在留カード等の種類の読み込み
     */
    public RC2CardType getCardType() throws IOException {
        return new RC2CardType(require("000A"));
    }

    /**
     * 基本4情報(カード記録番号)の読み込み
     */
    public RC2CardNumber getCardNumber() throws IOException {
        return new RC2CardNumber(require(DF1_AID + "/0001"));
    }

    /**
     * 基本4情報(記録事項)の読み込み
     */
    public RC2CardEntries getCardEntries() throws IOException {
        return new RC2CardEntries(require(DF1_AID + "/0003"));
    }

    /**
     * 基本4情報(氏名表示用)の読み込み
     */
    public RC2NameImage getNameImage() throws IOException {
        return new RC2NameImage(require(DF1_AID + "/0004"));
    }

    /**
     * 顔画像情報の読み込み
     */
    public RC2FaceImage getFaceImage() throws IOException {
        return new RC2FaceImage(require(DF1_AID + "/0004"));
    }

    /**
     * アドレス(裏面表示用)情報の読み込み
     */
    public RC2AddressImage getAddressImage() throws IOException {
        return new RC2AddressImage(require(DF1_AID + "/0006"));
    }

    /**
     * 在留カード等に関する補足情報
     */
    public RC2Permission getPermission() throws IOException {
        byte[] res = get(DF2_AID + "/0001");
        // This file is optional, so a missing file returns null instead of throwing.
        return res == null ? null : new RC2Permission(res);
    }

    /**
     * 在留カード等の記載の更新状況
     */
    public RC2UpdateStatus getUpdateStatus() throws IOException {
        byte[] res = get(DF2_AID + "/0002");
        return res == null ? null : new RC2UpdateStatus(res);
    }

    /**
     * その他の情報1
     */
    public RC2Others getOthers() throws IOException {
        return new RC2Others(require(DF2_AID + "/0003"));
    }

    /**
     * 署名の読み込み
     */
    public RC2Signature getSignature() throws IOException {
        return new RC2Signature(require(DF3_AID + "/0002"));
    }

    public ValidationResult validate() throws IOException {
        // Calls the parameterized version with a default ValidationParameters.
        return validate(new ValidationParameters());
    }

    public ValidationResult validate(
            ValidationParameters param) throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }

    private static byte[] buildSignedData(RC2CardEntries entries, RC2NameImage nameImage, RC2FaceImage faceImage)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The order is fixed: entries first, then the face image, then the name image.
        out.write(entries.buildSignedData());
        out.write(fixedLength(faceImage.getData(), SIGNED_FACE_LEN));
        out.write(fixedLength(nameImage.getData(), SIGNED_NAME_LEN));
        return out.toByteArray();
    }

    private static byte[] fixedLength(byte[] src, int len) {
        byte[] buf = new byte[len];
        if (src != null) {
            // At most len bytes are copied, and a null or short source leaves the rest zero; a
            // 2000-byte face image, for example, is followed by 1000 zero bytes.
            System.arraycopy(src, 0, buf, 0, Math.min(src.length, len));
        }
        return buf;
    }

    private byte[] require(String path) throws FileNotFoundException {
        byte[] res = get(path);
        if (res == null) {
            throw new FileNotFoundException("file not found: " + path);
        }
        return res;
    }

}
