/*
 * Constants shared by the serial layer: frame byte offsets, packet lengths, the receive timeout
 * passed to both workers, command codes for the door board and card reader, and the door port path
 * and baud rate.
 */
package com.alvara.jiahemachine.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Protocol {
    int COMMAND_POS = 1;
    int DATA_LEN_POS = 2;
    /**
     * With DATA_LEN of 16 this gives the 20-byte fixed frame read from the door port.
     */
    int MIN_PACK_LEN = 4;

    long RECEIVE_TIME_OUT = 2000;

    /******************************************* 命令类型 *************************************************/
    int CMD_CODE = 0x01;//打码
    int CMD_CHECK_DOOR = 0x04;//查询出货门状态
    int CMD_OPEN_DOOR = 0x05;//开门命令
    int CMD_CHANGE_ADDRESS = 0xFF;//更改地址

    //下面都是通讯的指令类型
    int CMD_CARD_CLOSED = 0x3A;//关闭电机射频天线
    int CMD_CARD_FIND = 0x27;//寻卡
    int CMD_CARD_READ = 0x22;//读取一个扇区
    int CMD_CARD_DEFAULT = 0x00;//默认当成卡号返回(M1卡默认返回4字节卡号)
    /******************************************* 命令类型 *************************************************/



    int DATA_LEN = 16;


    @Retention(RetentionPolicy.SOURCE)
    public @interface Cmd {

    }

    String SERIAL_DOOR = "/dev/ttyS1";
    int SERIAL_DOOR_BAUD_RATE = 9600;


}
