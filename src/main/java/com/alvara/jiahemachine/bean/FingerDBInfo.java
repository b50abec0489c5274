/*
 * Mutable pair of staff id and template, filled by FingerprintFileUtil.loadFile and written by
 * saveFile; setData keeps the given array itself, not a copy.
 */
package com.alvara.jiahemachine.bean;

/**
 * One stored fingerprint: the staff id and its 512-byte template.
 */
public class FingerDBInfo {
    private int id;
    private byte[] data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
