/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package cn.com.hl.util;

import java.security.MessageDigest;

/**
 * 签名用的摘要
 */
public class SignUtil {

	/**
	 * MD5，小写十六进制（UTF-8）
	 */
	public static String digest(String source) {
		try {
			// A null source fails inside the try and also comes out wrapped in a RuntimeException.
			byte[] bytes = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending. So byte -1 prints as
				// "ff", always two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 与 UTF-8 总是可用
			throw new RuntimeException(e);
		}
	}
}
