/*
 * Returns the 16-byte MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters; a
 * null string throws.
 */
package com.dorviria.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码的 MD5 摘要（32 位小写十六进制），登录、注册、找回密码时发给服务器。
 */
public class MD5 {

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte unsigned, so -1 prints as ff rather than as a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
