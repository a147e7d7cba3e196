/*
 * Decodes data group 15 of an e-passport into a Java PublicKey. The constructor stores the bytes,
 * sets file IDs "010F" and 0x0F, then takes the value of the outer BER object as an encoded public
 * key. Bouncy Castle's PublicKeyFactory first tells whether it is an RSA or an EC key. A
 * KeyFactory for that algorithm from the "BC" provider then builds the key object.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 電子パスポートの公開鍵を表現するクラス
 */
public class EPDataGroup15 extends EPDataGroup {

    /**
     * データグループのファイルID
     */
    public static final String FID  = "010F";
    /**
     * データグループの短縮形のファイルID
     */
    public static final byte   SFID = 0x0F;

    static {
        // Re-registering the provider makes the "BC" name passed to KeyFactory.getInstance resolve
        // to this Bouncy Castle instance.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }

    private PublicKey publicKey;

    /**
     * コンストラクタ
     *
     * 電子パスポートからのEF.DG15バイナリデータを与える。
     *
     * @param encoded 電子パスポートからのEF.DG15バイナリ
     */
    public EPDataGroup15(byte[] encoded) throws IOException {
        super(encoded);
        this.fid = EPDataGroup15.FID;
        this.sfid = EPDataGroup15.SFID;
        decode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EPDataGroup15:\n");
        buf.append(this.publicKey);
        return buf.toString();
    }

    /**
     * 公開鍵インスタンスを返す。
     *
     * @return 公開鍵インスタンス
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        BERObject obj = parser.readObject();
        byte[] keyBytes = obj.getValue();
        AsymmetricKeyParameter keyParams;
        String keyAlgo;
        // The same bytes serve twice: they are parsed here only to pick "RSA" or "EC", then given
        // to the X.509 key spec below. Any other key type fails with an IOException.
        keyParams = PublicKeyFactory.createKey(keyBytes);
        if (keyParams instanceof RSAKeyParameters) {
            keyAlgo = "RSA";
        } else if (keyParams instanceof ECKeyParameters) {
            keyAlgo = "EC";
        } else {
            throw new IOException("decode public key failure");
        }
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        try {
            KeyFactory kf = KeyFactory.getInstance(keyAlgo, "BC");
            this.publicKey = kf.generatePublic(spec);
        } catch (Exception e) {
            // A missing algorithm or provider, or a spec the factory rejects, all surface as one
            // IOException wrapping the cause.
            throw new IOException(e);
        }
    }
}
