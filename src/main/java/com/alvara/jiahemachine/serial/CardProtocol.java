/*
 * Constants for the card reader serial link: device path, baud rate, offsets of the command and
 * length bytes, minimum packet length and packet timeout.
 */
package com.alvara.jiahemachine.serial;

public interface CardProtocol {

    /** 读卡器串口设备 */
    String SERIAL_CARD = "/dev/ttyS2";

    /** 波特率 */
    int SERIAL_CARD_BAUD_RATE = 9600;

    /** 命令位置 */
    int COMMAND_POS = 2;

    /** 数据长度位置 */
    int DATA_LEN_POS = 3;

    /** 数据长度 */
    int DATA_LEN = 16;

    /** 最小包长 */
    int MIN_PACK_LEN = 6;

    /** 包超时时间 */
    long RECEIVE_TIME_OUT = 2 * 1000L;

}
