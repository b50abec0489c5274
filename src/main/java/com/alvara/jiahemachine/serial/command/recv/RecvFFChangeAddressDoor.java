/*
 * Reply to the change-address command; adds no fields beyond RecvBase.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class RecvFFChangeAddressDoor extends RecvBase {
    public RecvFFChangeAddressDoor(byte[] bytes, int cmd, byte[] data) {
        super(bytes, cmd, data);
    }
}
