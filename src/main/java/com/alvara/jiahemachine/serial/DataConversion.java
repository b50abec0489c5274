/*
 * Stateless static helpers that the serial code uses to print frames and to build and check card
 * reader bytes.
 */
package com.alvara.jiahemachine.serial;

/**
 * 十六进制 / 字节转换和读卡器帧的校验。
 */
public final class DataConversion {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DataConversion() {
    }

    /** 字节数组转小写十六进制（与 commons-codec 的 Hex.encodeHexString 相同），null 返回 ""。 */
    public static String encodeHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Shifting a negative byte sign-extends, so the mask to 0..15 is needed; (byte) 0xD8
            // yields 'd' then '8'.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** 十六进制文本转 int，如 "1f" -> 31。 */
    public static int hexToInt(String hex) {
        // Surrounding whitespace is trimmed. Null throws NullPointerException, and empty or
        // non-hex text throws NumberFormatException.
        return Integer.parseInt(hex.trim(), 16);
    }

    /** 一个字节按无符号转两位十六进制，如 (byte) 0xD8 -> "d8"。 */
    public static String byteToHex(byte b) {
        return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
    }

    /** 取 int 的低 8 位。 */
    public static byte intToByte(int value) {
        return (byte) value;
    }

    /** 读卡器帧校验 BCC = ~(各字节异或)。 */
    public static byte calcEcc(byte[] data) {
        int x = 0;
        for (byte b : data) {
            // Bytes are sign-extended when XORed, but only the low 8 bits survive the final cast;
            // for {0x01, 0x02}, x is 0x03 and the result is (byte) 0xFC.
            x ^= b;
        }
        return (byte) ~x;
    }

    /** 十六进制文本转字节，如 "d8" -> (byte) 0xD8。 */
    public static byte hexToByte(String hex) {
        return (byte) Integer.parseInt(hex.trim(), 16);
    }
}
