/*
 * Door-status reply whose result is the first data byte, read as unsigned.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class Recv04CheckDoor extends RecvBase {

    private final int result;

    public Recv04CheckDoor(byte[] bytes, int cmd, byte[] data) {
        super(bytes, cmd, data);
        // & 0xFF maps bytes 0x80 to 0xFF onto 128 to 255; an empty data array throws here.
        result = data[0] & 0xFF;
    }

    @Override
    public String toString() {
        return "Recv11OpenDoor {" +
                "result=" + result +
                '}';
    }

    public int getResult() {
        return result;
    }
}
