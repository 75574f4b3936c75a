/*
 * Hashes a string's UTF-8 bytes with MD5 into lowercase hex.
 */
package com.veldelin.util;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class MD5Util {
	/**
	 * @return 32位小写十六进制
	 */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking keeps each byte in 0 to 255, two hex digits apiece, giving 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
