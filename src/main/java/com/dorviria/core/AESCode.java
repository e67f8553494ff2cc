package com.dorviria.core;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密传输: AES/CBC/PKCS5Padding, the cipher text as Base64. The key and iv strings that the
 * callers pass name the key: each becomes 16 bytes as the MD5 digest of its name. The screens name
 * the reply key two ways, "YOUR_AES_KEY"/"YOUR_AES_IV" and "AES_KEY_PLACEHOLDER"/"AES_IV_PLACEHOLDER";
 * the second pair stands for the first.
 */
public class AESCode {

	private static final String[][] SAME_KEY = { { "AES_KEY_PLACEHOLDER", "YOUR_AES_KEY" },
			{ "AES_IV_PLACEHOLDER", "YOUR_AES_IV" } };

	/** 加密; returns "" when it fails. */
	public static String encrypt(String data, String key, String iv) {
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes("UTF-8"));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 解密: returns "" when the text does not decrypt. */
	public static String decrypt(String data, String key, String iv) {
		try {
			byte[] bytes = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.DEFAULT));
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(bytes(key), "AES"), new IvParameterSpec(bytes(iv)));
		return cipher;
	}

	private static byte[] bytes(String name) throws Exception {
		for (String[] same : SAME_KEY) {
			if (same[0].equals(name)) {
				name = same[1];
			}
		}
		return MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
	}
}
