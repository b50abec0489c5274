/*
 * Hashes text with MessageDigest's MD5 and writes the 16-byte result as 32 hex characters; the
 * digit table passed to digest chooses upper or lower case.
 */
package com.alvara.jiahemachine.common;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of UTF-8 text as 32-character hex strings.
 */
public class MD5 {

    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Upper-case hex digest (request token).
     */
    public static String MD5(String s) {
        return digest(s, HEX_UPPER);
    }

    /**
     * Lower-case hex digest (QR code flag).
     */
    public static String MD5Lower(String s) {
        return digest(s, HEX_LOWER);
    }

    private static String digest(String s, char[] hex) {
        // A null input hashes like the empty string instead of throwing.
        if (s == null) {
            s = "";
        }
        byte[] md;
        try {
            md = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
        char[] out = new char[md.length * 2];
        for (int i = 0; i < md.length; i++) {
            // Example: byte 0xAF gives 0xA for the high nibble and 0xF for the low one, written
            // "AF" or "af"; & 0x0F removes the sign bits that shifting a negative byte brings in.
            out[i * 2] = hex[(md[i] >> 4) & 0x0F];
            out[i * 2 + 1] = hex[md[i] & 0x0F];
        }
        return new String(out);
    }
}
