/*
 * Holds an immutable reply built from a parsed frame. The send worker uses getCmd to match replies
 * and compares getRecvTime with the request's send time, so frames received before the send are
 * not taken as its reply.
 */
package com.alvara.jiahemachine.serial.command.recv;

import android.os.SystemClock;

import com.alvara.jiahemachine.serial.DataConversion;
import com.alvara.jiahemachine.serial.command.RecvCommand;

/**
 * 解析后的回复：整帧、命令字和接收时间（SystemClock.elapsedRealtime，与 SendData 的发送时间同一时钟）。
 * 也用于驱动板未知命令的回复。
 */
public class RecvBase implements RecvCommand {

    private final byte[] allPack;
    private final int cmd;
    private final long recvTime;

    public RecvBase(byte[] allPack, int cmd, byte[] data) {
        this.allPack = allPack;
        this.cmd = cmd;
        // The time is stamped at construction, when the frame is parsed on the read thread, not
        // when its first byte arrived.
        this.recvTime = SystemClock.elapsedRealtime();
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public long getRecvTime() {
        return recvTime;
    }

    @Override
    public byte[] getAllPack() {
        return allPack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {cmd=0x" + Integer.toHexString(cmd)
                + ", pack=" + DataConversion.encodeHexString(allPack) + '}';
    }
}
