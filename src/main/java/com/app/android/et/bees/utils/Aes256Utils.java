/*
 * Encrypts and decrypts strings with AES-GCM. encode draws a random 12-byte IV on each call and
 * returns Base64 of the IV followed by the ciphertext and tag. decode splits that input again.
 * Both build their Cipher through cipher().
 */
package com.app.android.et.bees.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-256(GCM)，密钥为passwd的SHA-256；密文为 Base64(iv + 密文)
public class Aes256Utils {
	private static final int IV_LEN = 12;

	public static String encode(String passwd, String value) {
		try {
			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			// GCM appends its 128-bit tag, so enc is 16 bytes longer than the UTF-8 input.
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, passwd, iv).doFinal(value.getBytes("UTF-8"));
			byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
			System.arraycopy(enc, 0, out, IV_LEN, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a null value or password, gives null instead of an exception.
			return null;
		}
	}

	// 密码不对或内容不是密文时返回null
	public static String decode(String passwd, String raw) {
		try {
			byte[] in = Base64.decode(raw, Base64.NO_WRAP);
			byte[] dec = cipher(Cipher.DECRYPT_MODE, passwd, Arrays.copyOf(in, IV_LEN)).doFinal(in, IV_LEN, in.length - IV_LEN);
			return new String(dec, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String passwd, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
