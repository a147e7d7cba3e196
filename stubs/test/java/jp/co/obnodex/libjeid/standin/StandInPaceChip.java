/*
 * Stand-in for the PACE side of a passport chip (ICAO 9303 part 11), for tests only. It stands in
 * for a real ePassport chip: it answers MSE:SET AT and the four GENERAL AUTHENTICATE steps of PACE
 * with Generic Mapping, ECDH on a 256-bit curve (secp256r1, brainpoolP256r1) and AES-256 CMAC
 * (0.4.0.127.0.7.2.2.4.2.4), with the password taken from a TD3 MRZ. Its crypto is its own code
 * over BouncyCastle primitives and javax.crypto, not the library's classes.
 */
package jp.co.obnodex.libjeid.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

public class StandInPaceChip {
    // Content bytes of 0.4.0.127.0.7.2.2.4.2.4 (id-PACE-ECDH-GM-AES-CBC-CMAC-256).
    private static final byte[] OID = {
        0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x04 };
    private static final byte[] SW_OK = { (byte) 0x90, 0x00 };

    private final byte[] kpi;
    private final int paramId;
    private final X9ECParameters x9;
    private final SecureRandom rnd = new SecureRandom();

    // 0 = no MSE:SET AT yet, 1 = nonce next, 2 = mapping next, 3 = key agreement next,
    // 4 = tokens next, 5 = done.
    private int step;
    private BigInteger nonce;
    private ECPoint gPrime;
    private byte[] iccEph;
    private byte[] ifdEph;
    private byte[] ksenc;
    private byte[] ksmac;
    private byte[] sessionEnc;
    private byte[] sessionMac;

    /**
     * @param mrz     TD3 MRZ, 2 x 44 characters with no line break
     * @param paramId standardized domain parameter id of the 256-bit curve named by curve
     */
    public StandInPaceChip(String mrz, int paramId, String curve) {
        this.paramId = paramId;
        this.x9 = ECNamedCurveTable.getByName(curve);
        String line2 = mrz.substring(44, 88);
        String info = line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 28);
        byte[] kseed = hash("SHA-1", info.getBytes(StandardCharsets.US_ASCII));
        kpi = kdf(kseed, 3);
    }

    public byte[] getKSenc() {
        return sessionEnc;
    }

    public byte[] getKSmac() {
        return sessionMac;
    }

    /** Answers one command APDU with its response data and status word. */
    public byte[] process(byte[] apdu) {
        try {
            int ins = apdu[1] & 0xFF;
            byte[] data = apdu.length > 5
                ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            if (ins == 0x22) {
                boolean setAt = (apdu[2] & 0xFF) == 0xC1 && (apdu[3] & 0xFF) == 0xA4;
                return setAt ? mseSetAt(data) : sw(0x6A86);
            }
            if (ins == 0x86) {
                return generalAuthenticate((apdu[0] & 0x10) != 0, data);
            }
            return sw(0x6D00);
        } catch (RuntimeException e) {
            // Malformed data objects or points that are not on the curve.
            return sw(0x6A80);
        }
    }

    private byte[] mseSetAt(byte[] data) {
        step = 0;
        sessionEnc = null;
        sessionMac = null;
        if (!Arrays.equals(find(data, 0x80), OID)
            || !Arrays.equals(find(data, 0x83), new byte[] { 0x01 })
            || !Arrays.equals(find(data, 0x84), new byte[] { (byte) paramId })) {
            return sw(0x6A80);
        }
        step = 1;
        return SW_OK;
    }

    private byte[] generalAuthenticate(boolean chained, byte[] data) {
        // Steps 1 to 3 come chained (CLA 10), the token step last (CLA 00).
        if (step < 1 || step > 4 || chained != (step < 4) || (data[0] & 0xFF) != 0x7C) {
            return sw(0x6985);
        }
        byte[] in = value(data, 0);
        switch (step) {
        case 1: {
            byte[] s = new byte[16];
            rnd.nextBytes(s);
            nonce = new BigInteger(1, s);
            step = 2;
            return reply(0x80, aesCbc(kpi, s));
        }
        case 2: {
            ECPoint ifdMap = decode(find(in, 0x81));
            BigInteger k = scalar();
            ECPoint h = ifdMap.multiply(k).normalize();
            gPrime = x9.getG().multiply(nonce).add(h).normalize();
            step = 3;
            return reply(0x82, x9.getG().multiply(k).normalize().getEncoded(false));
        }
        case 3: {
            ifdEph = find(in, 0x83);
            ECPoint ifdPoint = decode(ifdEph);
            BigInteger k = scalar();
            iccEph = gPrime.multiply(k).normalize().getEncoded(false);
            byte[] x = fixed(ifdPoint.multiply(k).normalize().getAffineXCoord().toBigInteger(), 32);
            ksenc = kdf(x, 1);
            ksmac = kdf(x, 2);
            step = 4;
            return reply(0x84, iccEph);
        }
        default: {
            // The terminal's token is over the chip's key, the chip's over the terminal's key.
            if (!Arrays.equals(find(in, 0x85), token(iccEph))) {
                step = 0;
                return sw(0x6300);
            }
            sessionEnc = ksenc;
            sessionMac = ksmac;
            step = 5;
            return reply(0x86, token(ifdEph));
        }
        }
    }

    private ECPoint decode(byte[] point) {
        ECPoint p = x9.getCurve().decodePoint(point).normalize();
        if (p.isInfinity()) {
            throw new IllegalArgumentException("infinity");
        }
        return p;
    }

    private BigInteger scalar() {
        BigInteger k;
        do {
            k = new BigInteger(x9.getN().bitLength(), rnd);
        } while (k.signum() == 0 || k.compareTo(x9.getN()) >= 0);
        return k;
    }

    /** CMAC (first 8 bytes) under KSmac over 7F49 { 06 OID, 86 point }. */
    private byte[] token(byte[] point) {
        byte[] inner = cat(tlv(0x06, OID), tlv(0x86, point));
        byte[] pk = cat(new byte[] { 0x7F, 0x49 }, tlv(-1, inner));
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(ksmac));
        mac.update(pk, 0, pk.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    private static byte[] aesCbc(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256(k | counter as 4 bytes big-endian). */
    private static byte[] kdf(byte[] k, int counter) {
        return hash("SHA-256", cat(k, new byte[] { 0, 0, 0, (byte) counter }));
    }

    private static byte[] hash(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fixed(BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }

    private static byte[] reply(int tag, byte[] value) {
        return cat(tlv(0x7C, tlv(tag, value)), SW_OK);
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    /** Value of the first data object with this one-byte tag among the objects in data. */
    private static byte[] find(byte[] data, int tag) {
        for (int pos = 0; pos < data.length; pos = end(data, pos)) {
            if ((data[pos] & 0xFF) == tag) {
                return value(data, pos);
            }
        }
        throw new IllegalArgumentException("no tag " + Integer.toHexString(tag));
    }

    private static int lengthBytes(byte[] data, int pos) {
        int b = data[pos + 1] & 0xFF;
        return b < 0x80 ? 1 : 1 + (b & 0x7F);
    }

    private static int length(byte[] data, int pos) {
        int b = data[pos + 1] & 0xFF;
        if (b < 0x80) {
            return b;
        }
        int len = 0;
        for (int i = 0; i < (b & 0x7F); i++) {
            len = (len << 8) | (data[pos + 2 + i] & 0xFF);
        }
        return len;
    }

    private static int end(byte[] data, int pos) {
        return pos + 1 + lengthBytes(data, pos) + length(data, pos);
    }

    private static byte[] value(byte[] data, int pos) {
        int start = pos + 1 + lengthBytes(data, pos);
        if (start + length(data, pos) > data.length) {
            throw new IllegalArgumentException("short data object");
        }
        return Arrays.copyOfRange(data, start, start + length(data, pos));
    }

    /** tag L value; tag -1 gives only L value. */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag >= 0) {
            out.write(tag);
        }
        if (value.length >= 0x80) {
            out.write(value.length > 0xFF ? 0x82 : 0x81);
            if (value.length > 0xFF) {
                out.write(value.length >> 8);
            }
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
