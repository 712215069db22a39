/*
 * Encrypts UTF-8 text with an RSA public key parsed from Base64 X.509 form, using PKCS#1 v1.5
 * padding, and returns Base64 without line breaks. Errors are thrown to the caller.
 */
package com.app.android.et.bees.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	// Base64的X.509公钥
	public static PublicKey getRSAPublicKeyFromString(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	public static String encrypt(PublicKey key, String text) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 padding limits the input to the key's byte length minus 11, for example 117 bytes
		// for a 1024-bit key.
		return Base64.encodeToString(c.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
