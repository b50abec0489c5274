/*
 * Turns raw card-reader serial bytes into command objects. onReceive appends each received chunk
 * to the shared ValidData buffer. adaptReceive then takes a complete packet, reads the command
 * byte and the length byte at CardProtocol positions, copies that many data bytes, and picks a
 * RecvBase subclass by command. An unmatched command, or any exception during parsing, yields
 * null.
 */
package com.alvara.jiahemachine.serial;

import android.util.Log;

import com.alvara.jiahemachine.serial.command.RecvCommand;
import com.alvara.jiahemachine.serial.command.recv.RecvBase;
import com.alvara.jiahemachine.serial.command.recv.RecvClosedCard;
import com.alvara.jiahemachine.serial.command.recv.RecvFindCard;
import com.alvara.jiahemachine.serial.command.recv.RecvReadCard;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.core.ValidData;

import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.utils.ByteUtil;

/**
 * @Description: 读卡器
 */
public class CardDataReceiver implements DataReceiver<RecvCommand> {

    private String TAG = CardDataReceiver.class.getName();

    @Override
    public void onReceive(ValidData validData, ComBean comBean) {
        validData.add(comBean.bRec);
    }

    @Override
    public RecvCommand adaptReceive(byte[] allPack) {
        Log.e(TAG, "IC卡allPack：" + ByteUtil.ByteArrToHex(allPack));
        RecvBase recvData = null;
        try {
            int cmd = allPack[CardProtocol.COMMAND_POS] & 0xFF;//获取命令
            int dataLen = DataConversion.hexToInt(DataConversion.byteToHex(allPack[CardProtocol.DATA_LEN_POS]));//获取数据长度
            byte[] data = new byte[dataLen];
            //判断是否有数据
            if (dataLen > 0) {
                // Data starts right after the length byte, at index 4. If the length byte claims
                // more bytes than the packet holds, arraycopy throws, and the empty catch makes
                // the method return null.
                System.arraycopy(allPack, CardProtocol.DATA_LEN_POS + 1, data,0, data.length);
            }
            switch (cmd){
                // Both this code and CMD_CARD_FIND produce a RecvFindCard.
                case Protocol.CMD_CARD_DEFAULT:
                    recvData = new RecvFindCard(allPack, cmd, data);
                    break;
                case Protocol.CMD_CARD_READ:
                    recvData= new RecvReadCard(allPack, cmd, data);
                    break;
                case Protocol.CMD_CARD_FIND:
                    recvData= new RecvFindCard(allPack, cmd, data);
                    break;
                case Protocol.CMD_CARD_CLOSED:
                    recvData= new RecvClosedCard(allPack, cmd, data);
                    break;
            }
        }catch (Exception e){}
        return recvData;
    }

    /**
     * Nothing to reset: this receiver keeps no state between packets.
     */
    @Override
    public void resetCache() {

    }

}
