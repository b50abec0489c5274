/*
 * Splits the serial byte stream into fixed-size packets: each execute call reads stackLen bytes
 * one at a time, blocking until each arrives. With 20 it returns a 20-byte array only after 20
 * successful reads, and null if the stream ends or fails first.
 */
package com.alvara.jiahemachine.serial;

import java.io.IOException;
import java.io.InputStream;

import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

public class StaticLenStickPackageHelper implements AbsStickPackageHelper {

    private int stackLen;

    public StaticLenStickPackageHelper(int stackLen) {
        this.stackLen = stackLen;
    }

    @Override
    public byte[] execute(InputStream inputStream) {
        byte[] retData = new byte[stackLen];
        int currReadData = -1;
        try {
            for (int i = 0; i < stackLen; i++) {
                currReadData = inputStream.read();
                if (currReadData == -1) {
                    break;
                }
                retData[i] = (byte) currReadData;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // currReadData holds the last read, so -1 means the stream ended mid-packet and the
        // partial bytes are dropped; a stackLen of 0 also returns null here.
        if (currReadData == -1) {
            return null;
        }
        return retData;
    }
}
