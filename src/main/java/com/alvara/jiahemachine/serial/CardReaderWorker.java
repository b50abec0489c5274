/*
 * Adapts the RS-232 worker to the card reader. It supplies a CardDataReceiver to parse packets and
 * treats a reply as answering a sent command when their command codes are equal. Parsed replies go
 * to one registered callback. When a Handler was given, they are posted to that Handler's thread;
 * otherwise the callback runs on the calling thread.
 */
package com.alvara.jiahemachine.serial;

import android.os.Handler;
import android.util.Log;

import com.alvara.jiahemachine.serial.command.RecvCommand;
import com.alvara.jiahemachine.serial.command.SendCommand;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.worker.Rs232SerialWorker;

/**
 * @Description: 读卡器串口通信
 */
public class CardReaderWorker extends Rs232SerialWorker<SendCommand, RecvCommand> {

    private final Handler mRecvHandler;
    private ReceiveCallback mReceiveCallback;

    public CardReaderWorker(Handler recvHandler) {
        this.mRecvHandler = recvHandler;
    }

    @Override
    public boolean isMyResponse(SendCommand sendData, RecvCommand recvData) {
        Log.e(TAG, "sendData.getCmd():" + sendData.getCmd());
        Log.e(TAG, "recvData.getCmd():" + recvData.getCmd());
        return sendData.getCmd() == recvData.getCmd();
    }

    @Override
    public DataReceiver<RecvCommand> newReceiver() {
        return new CardDataReceiver();
    }

    @Override
    public void onReceiveData(final RecvCommand recvData) {
        // Replies that arrive before a callback is set are dropped.
        if (mReceiveCallback == null)
            return;
        if (mRecvHandler != null) {
            mRecvHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback field is read when the posted task runs, not when it was
                    // posted.
                    mReceiveCallback.onReceive(recvData);
                }
            });
        } else {
            mReceiveCallback.onReceive(recvData);
        }
    }

    public void setReceiveCallback(ReceiveCallback callback) {
        this.mReceiveCallback = callback;
    }

    public interface ReceiveCallback {
        void onReceive(RecvCommand recvCommand);
    }

}
