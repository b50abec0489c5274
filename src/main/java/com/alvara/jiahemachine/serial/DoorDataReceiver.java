/*
 * Parses packets from the door controller serial link into command objects. onReceive appends each
 * received chunk to the shared ValidData buffer. adaptReceive reads the command byte and copies a
 * fixed Protocol.DATA_LEN bytes, starting at offset 2, as the data. It then builds a
 * command-specific RecvBase subclass, falling back to a plain RecvBase for unknown commands. If
 * parsing throws, the stack trace is printed and null is returned.
 */
package com.alvara.jiahemachine.serial;

import android.util.Log;

import com.alvara.jiahemachine.serial.command.RecvCommand;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.recv.Recv04CheckDoor;
import com.alvara.jiahemachine.serial.command.recv.Recv05OpenDoor;
import com.alvara.jiahemachine.serial.command.recv.RecvBase;
import com.alvara.jiahemachine.serial.command.recv.RecvFFChangeAddressDoor;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.core.ValidData;

import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.utils.ByteUtil;

/**
 * @Description: 货道控制
 */
public class DoorDataReceiver implements DataReceiver<RecvCommand> {

    private String TAG = DoorDataReceiver.class.getName();

    @Override
    public void onReceive(ValidData validData, ComBean comBean) {
        validData.add(comBean.bRec);
    }

    @Override
    public RecvCommand adaptReceive(byte[] allPack) {
        RecvBase recvData = null;
        try {
            int cmd = allPack[Protocol.COMMAND_POS] & 0xFF;
            Log.e(TAG,"货道allPack："+ ByteUtil.ByteArrToHex(allPack));
            Log.e(TAG,"货道识别命令："+ cmd);
            byte[] data = new byte[Protocol.DATA_LEN];
            // The data offset is fixed rather than taken from a length field. A packet shorter
            // than 2 + DATA_LEN makes arraycopy throw; the catch below handles it and the method
            // returns null.
            System.arraycopy(allPack,2, data,0, data.length);
            Log.e(TAG,"data："+ ByteUtil.ByteArrToHex(data));
            switch (cmd){
                case Protocol.CMD_CODE:
                    recvData= new Recv01Code(allPack, cmd, data);
                    break;
                case Protocol.CMD_CHECK_DOOR:
                    recvData= new Recv04CheckDoor(allPack, cmd, data);
                    break;
                case Protocol.CMD_OPEN_DOOR:
                    recvData= new Recv05OpenDoor(allPack, cmd, data);
                    break;
                case Protocol.CMD_CHANGE_ADDRESS:
                    Log.e(TAG,"修改地址");
                    recvData= new RecvFFChangeAddressDoor(allPack, cmd, data);
                    break;
                // Unlike the card receiver, unmatched commands still produce an object, so any
                // packet that parses gives a non-null result.
                default:
                    recvData= new RecvBase(allPack, cmd, data);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return recvData;
    }

    /**
     * Nothing to reset: this receiver keeps no state between packets.
     */
    @Override
    public void resetCache() {

    }

}
