/*
 * Checked exception for failures to open the serial port. BaseSerialWorker wraps any error from
 * building or opening the SerialHelper in it, and callOnExecutor rethrows it unwrapped.
 */
package com.alvara.jiahemachine.serial.core;

public class OpenSerialException extends Exception {

    private static final long serialVersionUID = -1L;

    public OpenSerialException() {
        super();
    }

    public OpenSerialException(String message) {
        super(message);
    }

    public OpenSerialException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OpenSerialException(Throwable throwable) {
        super(throwable);
    }
}
