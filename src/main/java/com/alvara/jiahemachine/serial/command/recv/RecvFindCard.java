/*
 * Find-card reply; its card number is parsed exactly as in RecvDefaultCard.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class RecvFindCard extends RecvDefaultCard {

    public RecvFindCard(byte[] buff, int cmd, byte[] data) {
        super(buff, cmd, data);
    }

}
