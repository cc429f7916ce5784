package com.decoder.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's native AES codec: one AES block per call, no chaining (ECB), the work done by
 * javax.crypto.
 */
public class AESCodec {
	public static int AES_Init() {
		return 0;
	}

	public static int AES_Deinit() {
		return 0;
	}

	public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return run(Cipher.ENCRYPT_MODE, bits, in, inLen, key, out);
	}

	public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return run(Cipher.DECRYPT_MODE, bits, in, inLen, key, out);
	}

	private static int run(int mode, int bits, byte[] in, int inLen, byte[] key, byte[] out) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, 0, bits / 8, "AES"));
			return c.doFinal(in, 0, inLen, out, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}
}
