// Stand-in for the serial-port library (tp.xmaihh.serialport), written from its callers in this app.
package tp.xmaihh.serialport.utils;

/**
 * 字节工具，只用于日志。
 */
public final class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {
    }

    /** 字节数组转大写十六进制，字节之间用空格分隔，如 "20 00 27"。 */
    public static String ByteArrToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
