package jp.co.obnodex.libjeid.util;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES primitives of secure messaging. The key length (16, 24 or 32 bytes) selects AES-128, 192 or
 * 256, and every input must already be a whole number of 16-byte blocks.
 */
public class AESSM {

    public static byte[] encryptECB(byte[] data, byte[] key) throws IOException {
	return crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, data, key, null);
    }

    public static byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) throws IOException {
	return crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decryptCBC(byte[] data, byte[] key, byte[] iv) throws IOException {
	return crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * Strips trailing zeros and then the 0x80 before them. Data without that marker is invalid.
     */
    public static byte[] unpadIso7816(byte[] data) throws IOException {
	int i = data.length - 1;
	while (i >= 0 && data[i] == 0) {
	    i--;
	}
	if (i < 0 || (data[i] & 0xff) != 0x80) {
	    throw new IOException("invalid padding");
	}
	return Arrays.copyOf(data, i);
    }

    /**
     * The first 8 bytes of AES-CMAC.
     */
    public static byte[] cmac8(byte[] data, byte[] key) {
	CMac cmac = new CMac(AESEngine.newInstance());
	cmac.init(new KeyParameter(key));
	cmac.update(data, 0, data.length);
	byte[] mac = new byte[cmac.getMacSize()];
	cmac.doFinal(mac, 0);
	return Arrays.copyOf(mac, 8);
    }

    private static byte[] crypt(String transformation, int mode, byte[] data, byte[] key,
				byte[] iv) throws IOException {
	try {
	    Cipher cipher = Cipher.getInstance(transformation);
	    SecretKeySpec spec = new SecretKeySpec(key, "AES");
	    if (iv == null) {
		cipher.init(mode, spec);
	    } else {
		cipher.init(mode, spec, new IvParameterSpec(iv));
	    }
	    return cipher.doFinal(data);
	} catch (Exception e) {
	    throw new IOException(e);
	}
    }
}
