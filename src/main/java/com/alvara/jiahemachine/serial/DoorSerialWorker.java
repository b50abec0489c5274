/*
 * Binds the generic request-reply worker to the door board. Frames are parsed by DoorDataReceiver,
 * and a reply is matched to the waiting request by command byte alone. Every parsed frame is also
 * logged, which is all the handling it gets beyond completing a request.
 */
package com.alvara.jiahemachine.serial;

import android.os.Handler;
import android.util.Log;

import com.alvara.jiahemachine.serial.command.RecvCommand;
import com.alvara.jiahemachine.serial.command.SendCommand;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.worker.Rs232SerialWorker;

/**
 * @Description: 驱动板（货道门）串口通信，帧固定 20 字节
 */
public class DoorSerialWorker extends Rs232SerialWorker<SendCommand, RecvCommand> {

    private static final String TAG = "DoorSerialWorker";

    /**
     * 驱动板没有主动上报的帧，也没有接收回调，分发线程 Handler 不使用。
     */
    public DoorSerialWorker(Handler recvHandler) {
    }

    /**
     * 只比较命令：改地址（0xFF）的回复站号可能已是新地址，不能比较站号。
     */
    @Override
    public boolean isMyResponse(SendCommand sendData, RecvCommand recvData) {
        // Any frame with the same command that arrives after the send completes the request,
        // whichever station it comes from.
        return sendData.getCmd() == recvData.getCmd();
    }

    @Override
    public DataReceiver<RecvCommand> newReceiver() {
        return new DoorDataReceiver();
    }

    @Override
    public void onReceiveData(RecvCommand recvData) {
        Log.d(TAG, "door frame cmd=0x" + Integer.toHexString(recvData.getCmd()) + " " + recvData);
    }
}
