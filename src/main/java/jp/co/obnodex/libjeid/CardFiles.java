/*
 * Holds the files read from a card as an insertion-ordered map from path to contents, together
 * with when they were read and a SHA-256 digest over them. dump serialises everything to CBOR with
 * a "#" header (format version 2, read time, freshly computed digest) and a "/" map of files, and
 * load fills a given instance back from such bytes. The digest hashes file contents only, in
 * sorted path order, and verifySha256Digest compares the stored digest with one computed from the
 * current files.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.upokecenter.cbor.CBORObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * カードから読み取ったファイル群を表すクラス
 */
public class CardFiles {
    /**
     * Live map, returned as is by getFiles, so changes made through it affect the digest and dump.
     */
    protected Map<String, byte[]> files;
    /**
     * Defaults to the moment the object was created.
     */
    private Date readDate = new Date();
    /**
     * Null means dump formats the read time in the JVM default zone.
     */
    private TimeZone readDateTimeZone = null; // default
    /**
     * Null until set by updateSha256Digest, setSha256Digest or load.
     */
    private byte[] sha256Digest = null;

    protected static final BouncyCastleProvider BC = new BouncyCastleProvider();

    protected CardFiles() {
        files = new LinkedHashMap<String, byte[]>();
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public void put(String path, byte[] data) {
        files.put(path, data);
    }

    public byte[] get(String path) {
        return files.get(path);
    }

    public Date getReadDate() {
        return readDate;
    }

    public void setReadDate(Date date) {
        readDate = date;
    }

    protected void setReadDateTimeZone(TimeZone timezone) {
        readDateTimeZone = timezone;
    }

    public byte[] getSha256Digest() {
        return sha256Digest;
    }

    protected void setSha256Digest(byte[] digest) {
        sha256Digest = digest;
    }

    public void updateSha256Digest() throws IOException {
        sha256Digest = calcSha256Digest();
    }

    private byte[] calcSha256Digest() throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Sorting paths makes the digest independent of insertion order; the paths themselves
            // are not hashed, only the contents in that order.
            Object[] keys = files.keySet().toArray();
            Arrays.sort(keys);
            for (Object key: keys) {
                md.update(files.get((String) key));
            }
            return md.digest();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected boolean verifySha256Digest() throws IOException {
        return Arrays.equals(calcSha256Digest(), getSha256Digest());
    }

    protected byte[] dump() throws IOException {
        CBORObject obj = CBORObject.NewMap();
        CBORObject headerMap = CBORObject.NewMap();
        headerMap.Add("VERSION", 2);
        // Read time as an ISO 8601 string of the form yyyy-MM-ddTHH:mm:ss+hh:mm, carrying CBOR tag
        // 0.
        headerMap.Add("READ_DATE", CBORObject.FromObjectAndTag(
            toISO8601String(readDate, readDateTimeZone), 0));
        try {
            // The digest is recomputed here, not taken from the stored field.
            headerMap.Add("SHA256", calcSha256Digest());
        } catch (Exception e) {
            throw new IOException(e);
        }
        obj.Add("#", headerMap);
        CBORObject fileMap = CBORObject.NewMap();
        for (String key: files.keySet()) {
            fileMap.Add(key, files.get(key));
        }
        obj.Add("/", fileMap);
        return obj.EncodeToBytes();
    }

    /**
     * Files are filled first, so bytes without a "#" header still yield their files with read date
     * and digest left untouched; a header that is present must carry VERSION 2, READ_DATE and
     * SHA256. The stored digest is not checked against the files here.
     */
    protected static <T extends CardFiles> T load(byte[] buf, T files) throws IOException {
        CBORObject obj = CBORObject.DecodeFromBytes(buf);
        CBORObject fileMap = obj.get("/");
        for (CBORObject key: fileMap.getKeys()) {
            String keyStr = key.AsString();
            files.put(keyStr, fileMap.get(keyStr).GetByteString());
        }
        if (obj.get("#") == null) {
            return files;
        }
        if (obj.get("#").get("VERSION") == null) {
            throw new IOException("VERSION not found");
        }
        if (obj.get("#").get("VERSION").AsInt32() != 2) {
            throw new IOException("VERSION is not 2");
        }
        if (obj.get("#").get("READ_DATE") == null) {
            throw new IOException("READ_DATE not found");
        }
        StringBuilder sb = new StringBuilder(obj.get("#").get("READ_DATE").AsString());
        // タイムゾーン部分のコロンを取り除く
        sb.deleteCharAt(sb.length() - 3);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        try {
            files.setReadDate(sdf.parse(sb.toString()));
        } catch (ParseException e) {
            throw new IOException(e);
        }
        if (obj.get("#").get("SHA256") == null) {
            throw new IOException("SHA256 not found");
        }
        files.setSha256Digest(obj.get("#").get("SHA256").GetByteString());
        return files;
    }

    private static String toISO8601String(Date date, TimeZone timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        if (timezone != null) {
            sdf.setTimeZone(timezone);
        }
        StringBuilder sb = new StringBuilder(sdf.format(date));
        // タイムゾーン部分にコロンを挿入
        sb.insert(sb.length() - 2, ':');
        return sb.toString();
    }
}
