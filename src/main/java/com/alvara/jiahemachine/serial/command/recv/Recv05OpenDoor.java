/*
 * Open-door reply: the result is the first data byte, read as unsigned and compared with the
 * RESULT_ constants.
 */
package com.alvara.jiahemachine.serial.command.recv;

public class Recv05OpenDoor extends RecvBase {

    private final int result;
    public static final int RESULT_WORK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_OTHER_RUNNING = 2;

    public Recv05OpenDoor(byte[] bytes, int cmd, byte[] data) {
        super(bytes, cmd, data);
        // For data[0] = 0x02 the result is 2, which equals RESULT_OTHER_RUNNING.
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
