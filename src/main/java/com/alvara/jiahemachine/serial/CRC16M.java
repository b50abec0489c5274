/*
 * Accumulates a CRC over the bytes fed through update, across as many calls as needed, and returns
 * it byte-swapped from getValue. The running value is never reset, so one instance serves one
 * message.
 */
package com.alvara.jiahemachine.serial;

/**
 * CRC-16/MODBUS（初值 0xFFFF，反射多项式 0xA001，无结果异或）。
 * <p>
 * 字节序：Modbus 线上先发 CRC 的低字节。SendBase 先发 getValue() 的高 8 位，
 * 所以 getValue() 和经典查表实现一样返回高低字节互换后的值，
 * 例如 "123456789" 的 CRC 是 0x4B37，getValue() 返回 0x374B，线上为 37 4B。
 */
public class CRC16M {

    private int mCrc = 0xFFFF;

    public void update(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            // The byte is masked to 0..255 first, because a negative Java byte would sign-extend
            // and flip the upper CRC bits.
            mCrc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((mCrc & 1) != 0) {
                    mCrc = (mCrc >>> 1) ^ 0xA001;
                } else {
                    mCrc >>>= 1;
                }
            }
        }
    }

    /** 高 8 位 = CRC 低字节（先发），低 8 位 = CRC 高字节。 */
    public int getValue() {
        return ((mCrc & 0xFF) << 8) | ((mCrc >>> 8) & 0xFF);
    }
}
