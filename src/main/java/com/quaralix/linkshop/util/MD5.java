/*
 * Hashes the bytes with the platform MessageDigest and writes each of the 16 digest bytes as two
 * hex chars, high nibble first.
 */
package com.quaralix.linkshop.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lowercase hex chars.
 */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getMD5(byte[] bytes) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5.
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest(bytes);
		char[] out = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// The shift carries the sign of a negative byte, so the & 0x0f is needed; byte 0xA7
			// gives 'a' and then '7'.
			out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[digest[i] & 0x0f];
		}
		return new String(out);
	}
}
