/*
 * Converts between bytes and Base64 text using the standard alphabet with '=' padding. encode
 * packs each three bytes into a 24-bit value and emits four 6-bit digits; decode shifts 6-bit
 * digits into an accumulator and releases a byte whenever eight bits are ready.
 */
package com.alvara.jiahemachine.common;

public class BASE64 {

	private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
			.toCharArray();
	/**
	 * Reverse table from character to digit; -1 marks characters decode skips, including '=' and
	 * whitespace.
	 */
	private static byte[] codes = new byte[256];

	static {
		for (int i = 0; i < 256; i++)
			codes[i] = -1;
		for (int i = 'A'; i <= 'Z'; i++)
			codes[i] = (byte) (i - 'A');
		for (int i = 'a'; i <= 'z'; i++)
			codes[i] = (byte) (26 + i - 'a');
		for (int i = '0'; i <= '9'; i++)
			codes[i] = (byte) (52 + i - '0');
		codes['+'] = 62;
		codes['/'] = 63;
	}

	public static char[] encode(byte[] data) {
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;
			int val = (0xFF & data[i]);
			val <<= 8;
			if ((i + 1) < data.length) {
				val |= (0xFF & data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) {
				val |= (0xFF & data[i + 2]);
				quad = true;
			}
			// A missing input byte maps to index 64, '='; two input bytes give trip true, quad
			// false and one trailing '='.
			out[index + 3] = alphabet[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = alphabet[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = alphabet[val & 0x3F];
			val >>= 6;
			out[index + 0] = alphabet[val & 0x3F];
		}
		return out;
	}

	public static byte[] decode(char[] data) {
		// Assumes full quads less one byte per trailing '=', so "QUI=" gives 3 - 1 = 2; skipped
		// characters inside the text make the counts differ and throw Error below.
		int len = ((data.length + 3) / 4) * 3;
		if (data.length > 0 && data[data.length - 1] == '=')
			len--;
		if (data.length > 1 && data[data.length - 2] == '=')
			len--;
		byte[] out = new byte[len];
		int workbits = 0, accumulator = 0, index = 0;
		for (int i = 0; i < data.length; i++) {
			if (codes[0xFF & data[i]] >= 0) {
				accumulator = (accumulator << 6) | codes[0xFF & data[i]];
				workbits += 6;
				if (workbits >= 8) {
					workbits -= 8;
					out[index++] = (byte) ((accumulator >> workbits) & 0xFF);
				}
			}
		}
		if (index != out.length)
			throw new Error("miscalculated data length!");
		return out;
	}
}
