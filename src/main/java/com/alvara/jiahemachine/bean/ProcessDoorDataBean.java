/*
 * Read-only holder of a single door code, 0 when unset.
 */
package com.alvara.jiahemachine.bean;

/**
 * Door recommended for a process, by door code.
 */
public class ProcessDoorDataBean {
    private int code;

    public int getCode() {
        return code;
    }
}
