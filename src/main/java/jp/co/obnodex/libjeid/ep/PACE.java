/*
 * Runs a PACE handshake with a card through JeidReader, for the one protocol OID the class
 * accepts, on an elliptic curve picked from the parameter ID in the card's PACEInfo. The
 * constructor, or fromCardAccess, checks the OID and the parameter ID and looks up the curve.
 * start then sends MSE:Set AT and four General Authenticate exchanges in a fixed order, each fed
 * by the one before: the decrypted nonce feeds the mapping, the mapped generator feeds the key
 * agreement, and the shared X coordinate feeds the two session keys that the token check uses.
 * Every command body and every response is wrapped in DO'7C' and is built or parsed by the TLV
 * helpers at the end. A PACESession is returned only after the card's token matches.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.obnodex.libjeid.JeidReader;
import jp.co.obnodex.libjeid.util.AESSM;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Password Authenticated Connection Establishment (PACE) の
 * Generic Mapping + ECDH + AES-CBC-CMAC-256 実装。
 *
 * <p>{@link PACEKey} (MRZ から Kπ を導出) を入力として、
 * {@code 0.4.0.127.0.7.2.2.4.2.4} 固定構成に従い:</p>
 * <ol>
 *   <li>MSE:Set AT — 使用プロトコル OID と PACE パラメータ ID を宣言</li>
 *   <li>Step 1 — IC から暗号化 nonce s を取得</li>
 *   <li>Step 2 — Generic Mapping による Gʼ = s·G + H の算出</li>
 *   <li>Step 3 — ECDH 鍵合意により共有点 K を算出し、その X 座標からセッション鍵を導出</li>
 *   <li>Step 4 — 相互認証トークン交換</li>
 * </ol>
 * を実行して {@link PACESession} を返す。
 *
 * <p>曲線はパラメータ ID に対応する名前で BC の {@link ECNamedCurveTable} から取得する。</p>
 */
public class PACE {

    /** 固定サポート: Generic Mapping + AES-256-CMAC。 */
    public static final String OID_PACE_ECDH_GM_AES_CBC_CMAC_256 =
        "0.4.0.127.0.7.2.2.4.2.4";

    private static final String OID_PACE_PREFIX = "0.4.0.127.0.7.2.2.4.";

    /** PACEDomainParameterInfo.parameterId → BC curve name の対応表。 */
    private static final Map<Integer, String> STANDARDIZED_DOMAIN_PARAMETERS = new HashMap<>();
    static {
        // Keys are the parameter IDs the constructor accepts; an ID that is not in this map, such
        // as 9, makes construction fail.
        STANDARDIZED_DOMAIN_PARAMETERS.put(8, "secp192r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(10, "secp224r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(11, "brainpoolP224r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(12, "secp256r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(13, "brainpoolP256r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(14, "brainpoolP320r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(15, "secp384r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(16, "brainpoolP384r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(17, "brainpoolP512r1");
        STANDARDIZED_DOMAIN_PARAMETERS.put(18, "secp521r1");
    }

    private final JeidReader reader;
    private final PACEKey key;
    /**
     * oid and paramId go into the MSE:Set AT data, and oid also goes into both Step 4 tokens.
     */
    private final String oid;
    private final int paramId;
    /**
     * Supplies the generator G, the order n used by randomScalar, and the curve used to decode the
     * card's points.
     */
    private final X9ECParameters x9;
    private final SecureRandom rnd = new SecureRandom();

    /**
     * PACE インスタンスを生成する。
     *
     * @param reader JeidReader
     * @param key    PACE 鍵
     * @param info   PACEInfo (EF.CardAccess から取得)
     * @throws IOException 未サポートの OID、DomainParameterId の場合
     */
    public PACE(JeidReader reader, PACEKey key, EPSecurityInfo info) throws IOException {
        this.reader = reader;
        this.key = key;
        this.oid = info.getProtocol().getId();
        // Only the one OID constant is accepted, and this check runs before the parameter ID is
        // read.
        if (!OID_PACE_ECDH_GM_AES_CBC_CMAC_256.equals(oid)) {
            throw new IOException("unsupported PACE protocol: " + oid);
        }
        if (info.getOptionalData() == null) {
            throw new IOException("PACEInfo: parameterId (optionalData) is missing");
        }
        if (!(info.getOptionalData() instanceof ASN1Integer)) {
            throw new IOException("PACEInfo: parameterId is not INTEGER");
        }
        // intValue keeps the low 32 bits; the ID then selects the curve, e.g. 13 →
        // brainpoolP256r1.
        this.paramId = ((ASN1Integer) info.getOptionalData()).getValue().intValue();

        String curveName = STANDARDIZED_DOMAIN_PARAMETERS.get(paramId);
        if (curveName == null) {
            throw new IOException("unsupported standardized domain parameter: " + paramId);
        }
        // BC's named curve table holds the SEC and the brainpool curves; an unknown name gives null.
        this.x9 = ECNamedCurveTable.getByName(curveName);
        if (this.x9 == null) {
            throw new IOException("BC does not provide curve: " + curveName);
        }
    }

    /**
     * EF.CardAccess の内容から PACE エンジンを生成するヘルパ。
     * 該当する PACEInfo が無ければ IOException。
     */
    public static PACE fromCardAccess(JeidReader reader, PACEKey key,
                                      EPCardAccess cardAccess) throws IOException {
        // A null result becomes an IOException, so no PACE object is built.
        EPSecurityInfo info = cardAccess.findPACEInfo();
        if (info == null) {
            throw new IOException("PACEInfo not found in EF.CardAccess");
        }
        return new PACE(reader, key, info);
    }

    /**
     * PACE を実行してセッション鍵を導出する。
     */
    public PACESession start() throws IOException {
        // MSE:Set AT
        reader.mseSetAt(buildMseSetAtData());

        // Step 1: 暗号化 nonce s を取得
        byte[] encNonce = step1GetEncryptedNonce();
        // Kπ is a 32-byte SHA-256 output from PACEKey, and the IV is a fresh 16-byte zero array;
        // the decrypted bytes become the scalar s in Step 2.
        byte[] nonce = AESSM.decryptCBC(encNonce, key.getKpi(), new byte[PACESession.BLOCK_SIZE]);

        // Step 2: Generic Mapping
        ECPoint Gprime = step2MapNonce(nonce);

        // Step 3: ECDH 鍵合意 + セッション鍵導出
        Step3Result step3 = step3KeyAgreement(Gprime);
        // Both keys hash the same fixed-width X coordinate and differ only in the counter, 1 for
        // encryption and 2 for MAC.
        byte[] ksenc = PACEKey.kdf(step3.sharedX, PACEKey.KDF_C_ENC);
        byte[] ksmac = PACEKey.kdf(step3.sharedX, PACEKey.KDF_C_MAC);

        // Step 4: 相互認証
        step4MutualAuth(ksmac, step3.ifdEphPub, step3.iccEphPub);

        // Reached only if Step 4 did not throw; PACESession clones both keys and starts its
        // counter at zero.
        return new PACESession(ksenc, ksmac);
    }

    // ==== Step 0: MSE:Set AT ====

    private byte[] buildMseSetAtData() throws IOException {
        byte[] oidValue = encodeOIDValue(oid);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 80 L <oid>
        baos.write(0x80);
        // The OID length is written as one short-form byte, which holds while the encoded value is
        // under 128 bytes.
        baos.write(oidValue.length);
        baos.write(oidValue, 0, oidValue.length);
        // 83 01 01 (passwordRef = MRZ)
        baos.write(0x83);
        baos.write(0x01);
        baos.write(0x01);
        // 84 01 <paramId>
        baos.write(0x84);
        baos.write(0x01);
        // write(int) keeps the low 8 bits, so paramId 13 gives 84 01 0D.
        baos.write(paramId);
        return baos.toByteArray();
    }

    // ==== Step 1 ====

    private byte[] step1GetEncryptedNonce() throws IOException {
        // cmd_data = "7C 00" (空の DO'7C')
        byte[] resp = reader.generalAuthenticate(wrap7C(new byte[0]), false);
        // The answer must be 7C L { 80 L <encrypted nonce> }; only the first inner object is read.
        byte[] inner = unwrap7C(resp);
        return parsePrimitiveTLV(inner, 0x80);
    }

    // ==== Step 2 ====

    private ECPoint step2MapNonce(byte[] nonce) throws IOException {
        // The mapping key pair is fresh for each run; its public point is sent uncompressed (04 ||
        // X || Y), 65 bytes on a 256-bit curve.
        BigInteger mapPriv = randomScalar();
        ECPoint Y_IFD_map = x9.getG().multiply(mapPriv).normalize();
        byte[] Y_IFD_map_enc = Y_IFD_map.getEncoded(false);

        // 7C { 81 L <Y_IFD_map_enc> }
        byte[] resp = reader.generalAuthenticate(wrap7C(buildTLV(0x81, Y_IFD_map_enc)), false);
        byte[] inner = unwrap7C(resp);
        byte[] Y_ICC_map_enc = parsePrimitiveTLV(inner, 0x82);
        // The card's mapping point is decoded on the same curve, so both sides can compute the
        // same H from their own scalar and the other side's point.
        ECPoint Y_ICC_map = x9.getCurve().decodePoint(Y_ICC_map_enc);

        // H = mapPriv · Y_ICC_map
        ECPoint H = Y_ICC_map.multiply(mapPriv).normalize();

        // Gʼ = nonce · G + H
        BigInteger s = new BigInteger(1, nonce);
        // The nonce is read as an unsigned big-endian number (signum 1), so a first byte of 0x80
        // or more still gives a positive s.
        ECPoint sG = x9.getG().multiply(s).normalize();
        ECPoint Gprime = sG.add(H).normalize();
        // A point at infinity cannot act as a generator, so the run stops before Step 3.
        if (Gprime.isInfinity()) {
            throw new IOException("Step2: mapped generator is infinity");
        }
        return Gprime;
    }

    // ==== Step 3 ====

    private static class Step3Result {
        byte[] sharedX;
        byte[] ifdEphPub;
        byte[] iccEphPub;
    }

    private Step3Result step3KeyAgreement(ECPoint Gprime) throws IOException {
        BigInteger ephPriv = randomScalar();
        // This second, independent scalar is multiplied by Gʹ rather than G, so the key agreement
        // runs on the mapped generator.
        ECPoint Y_IFD_eph = Gprime.multiply(ephPriv).normalize();
        byte[] ifdEphPub = Y_IFD_eph.getEncoded(false);

        byte[] resp = reader.generalAuthenticate(wrap7C(buildTLV(0x83, ifdEphPub)), false);
        byte[] inner = unwrap7C(resp);
        byte[] iccEphPub = parsePrimitiveTLV(inner, 0x84);
        ECPoint Y_ICC_eph = x9.getCurve().decodePoint(iccEphPub);

        // Both sides reach the same K because each multiplies the other's Gʹ-based public point by
        // its own scalar.
        ECPoint K = Y_ICC_eph.multiply(ephPriv).normalize();
        if (K.isInfinity()) {
            throw new IOException("Step3: shared point is infinity");
        }

        // Rounds the field size up to whole bytes: 256 bits → 32, and 521 bits → (521+7)/8 = 66.
        int fieldBytes = (x9.getCurve().getFieldSize() + 7) / 8;
        // The X coordinate is forced to exactly fieldBytes, so the KDF input width does not depend
        // on leading zeros or a sign byte.
        byte[] sharedX = bigIntToFixed(K.getAffineXCoord().toBigInteger(), fieldBytes);

        // The encoded public keys are returned with X because Step 4 builds its tokens from them.
        Step3Result r = new Step3Result();
        r.sharedX = sharedX;
        r.ifdEphPub = ifdEphPub;
        r.iccEphPub = iccEphPub;
        return r;
    }

    // ==== Step 4: mutual authentication ====

    private void step4MutualAuth(byte[] ksmac, byte[] ifdPub, byte[] iccPub) throws IOException {
        // T_IFD = MAC8(KSmac, DO'7F49' under ICC pubkey)
        byte[] tIfd = AESSM.cmac8(encodePublicKeyForToken(iccPub), ksmac);

        // 7C { 85 L <T_IFD> }
        byte[] resp = reader.generalAuthenticate(wrap7C(buildTLV(0x85, tIfd)), true);
        byte[] inner = unwrap7C(resp);
        // The card's token comes back under tag 86; only this final exchange passes true to
        // generalAuthenticate.
        byte[] tIcc = parsePrimitiveTLV(inner, 0x86);

        // The card's token covers the terminal's own public key, the reverse of T_IFD, so the
        // expected value is built from ifdPub.
        byte[] tIccExpected = AESSM.cmac8(encodePublicKeyForToken(ifdPub), ksmac);
        // On a mismatch start throws before any PACESession exists.
        if (!Arrays.equals(tIcc, tIccExpected)) {
            throw new IOException("Step4: T_ICC mismatch");
        }
    }

    /**
     * Authentication Token 用のDER/BER形式の公開鍵を構築する。
     * <pre>
     * 7F49 L {
     *   06 L <OID>
     *   86 L <uncompressed-EC-point>
     * }
     * </pre>
     */
    private byte[] encodePublicKeyForToken(byte[] pubKey) throws IOException {
        // Uses the same bare OID value as MSE:Set AT, but here under the universal tag 06.
        byte[] oidValue = encodeOIDValue(oid);
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(0x06);
        inner.write(oidValue.length);
        inner.write(oidValue, 0, oidValue.length);
        // The point may need a long-form length: a 512-bit curve gives 129 bytes, encoded as 86 81
        // 81.
        byte[] do86 = buildTLV(0x86, pubKey);
        inner.write(do86, 0, do86.length);
        byte[] innerBytes = inner.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-byte tag 7F 49 is written by hand because buildTLV writes only a one-byte tag.
        out.write(0x7F);
        out.write(0x49);
        byte[] lenBytes = encodeASN1Length(innerBytes.length);
        out.write(lenBytes, 0, lenBytes.length);
        out.write(innerBytes, 0, innerBytes.length);
        return out.toByteArray();
    }

    // ==== TLV helpers ====

    private static byte[] wrap7C(byte[] data) {
        // With an empty value this gives 7C 00, the Step 1 command body.
        return buildTLV(0x7C, data);
    }

    private static byte[] unwrap7C(byte[] resp) throws IOException {
        // The response needs at least two bytes and the 7C tag; the error message shows the first
        // byte in hex, or ? when the response is empty.
        if (resp.length < 2 || ((resp[0] & 0xFF) != 0x7C)) {
            throw new IOException("expected DO'7C', got 0x" +
                (resp.length > 0 ? Integer.toHexString(resp[0] & 0xFF) : "?"));
        }
        // Offset 1 because 7C is a one-byte tag, so the length starts right after it.
        return parseTLVContent(resp, 1);
    }

    private static byte[] parsePrimitiveTLV(byte[] data, int expectedTag) throws IOException {
        // Only the object at position 0 is checked; the expected tag must come first.
        if (data.length < 2 || ((data[0] & 0xFF) != expectedTag)) {
            throw new IOException("expected tag 0x" + Integer.toHexString(expectedTag) +
                ", got 0x" + (data.length > 0 ? Integer.toHexString(data[0] & 0xFF) : "?"));
        }
        return parseTLVContent(data, 1);
    }

    /**
     * offset 位置にある長さフィールドを解析し value を返す。
     * 呼び出し側は事前に tag が正しいか確認済み。
     */
    private static byte[] parseTLVContent(byte[] data, int offset) throws IOException {
        int b = data[offset] & 0xFF;
        int length;
        int valueOffset;
        // Short form: a byte below 0x80 is itself the length, e.g. 0x41 = 65.
        if ((b & 0x80) == 0) {
            length = b;
            valueOffset = offset + 1;
        } else {
            int lenByteCount = b & 0x7F;
            // Long form: the low 7 bits count the length bytes that follow. 0x80 (zero count) and
            // more than four length bytes are refused.
            if (lenByteCount == 0 || lenByteCount > 4) {
                throw new IOException("invalid ASN.1 length form: 0x" + Integer.toHexString(b));
            }
            length = 0;
            for (int i = 0; i < lenByteCount; i++) {
                // Length bytes are read big-endian: 82 01 00 gives 256.
                length = (length << 8) | (data[offset + 1 + i] & 0xFF);
            }
            valueOffset = offset + 1 + lenByteCount;
        }
        // Exactly length bytes after the length field are copied, and any bytes after them are
        // ignored.
        return Arrays.copyOfRange(data, valueOffset, valueOffset + length);
    }

    private static byte[] buildTLV(int tag, byte[] value) {
        byte[] lenBytes = encodeASN1Length(value.length);
        byte[] out = new byte[1 + lenBytes.length + value.length];
        out[0] = (byte) tag;
        System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
        System.arraycopy(value, 0, out, 1 + lenBytes.length, value.length);
        return out;
    }

    private static byte[] encodeASN1Length(int length) {
        // Uses the shortest form: 100 → 64, 200 → 81 C8, 300 → 82 01 2C; lengths above 65535
        // throw.
        if (length <= 0x7F) {
            return new byte[] { (byte) length };
        } else if (length <= 0xFF) {
            return new byte[] { (byte) 0x81, (byte) length };
        } else if (length <= 0xFFFF) {
            return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
        }
        throw new IllegalArgumentException("length too large: " + length);
    }

    private static byte[] encodeOIDValue(String oidStr) throws IOException {
        try {
            // getEncoded yields the full 06 L value encoding. Only the value bytes are returned,
            // so callers can add their own tag: 80 in MSE:Set AT and 06 in the tokens.
            byte[] der = new ASN1ObjectIdentifier(oidStr).getEncoded();
            // der = ASN1ObjectIdentifier TLV; skip tag and length bytes
            int b = der[1] & 0xFF;
            int valueOffset;
            if ((b & 0x80) == 0) {
                valueOffset = 2;
            } else {
                int lenBytes = b & 0x7F;
                // In long form the tag, the 0x8n byte and n length bytes are skipped; with 81 xx
                // the value starts at index 3.
                valueOffset = 2 + lenBytes;
            }
            return Arrays.copyOfRange(der, valueOffset, der.length);
        } catch (Exception e) {
            // Any encoding failure, such as a malformed dotted string, is rethrown as IOException
            // with the cause kept.
            throw new IOException("failed to encode OID: " + oidStr, e);
        }
    }

    private BigInteger randomScalar() {
        BigInteger n = x9.getN();
        int bitLen = n.bitLength();
        BigInteger k;
        // Each try is uniform in [0, 2^bitLen). The loop keeps only 1 ≤ k < n, and since n has
        // bitLen bits, each try succeeds with probability above one half.
        do {
            k = new BigInteger(bitLen, rnd);
        } while (k.signum() <= 0 || k.compareTo(n) >= 0);
        return k;
    }

    private static byte[] bigIntToFixed(BigInteger v, int len) {
        // toByteArray gives signed two's-complement bytes: a 32-byte X with its top bit set comes
        // back as 33 bytes with a leading 00, and a small X comes back shorter.
        byte[] raw = v.toByteArray();
        if (raw.length == len) return raw;
        byte[] out = new byte[len];
        // A shorter value is left-padded with zeros, so 31 bytes get one 00 in front.
        if (raw.length < len) {
            System.arraycopy(raw, 0, out, len - raw.length, raw.length);
        } else {
            // A longer value keeps its low len bytes, which drops the sign byte.
            System.arraycopy(raw, raw.length - len, out, 0, len);
        }
        return out;
    }
}
