/*
 * Reply to the code command; adds no fields beyond RecvBase.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class Recv01Code extends RecvBase {
    public Recv01Code(byte[] bytes, int cmd, byte[] data) {
        super(bytes, cmd, data);
    }
}
