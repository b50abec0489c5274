/*
 * Reply to the close-card command; adds no fields beyond RecvBase.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class RecvClosedCard extends RecvBase {
    public RecvClosedCard(byte[] buff, int cmd, byte[] data) {
        super(buff, cmd, data);
    }
}
