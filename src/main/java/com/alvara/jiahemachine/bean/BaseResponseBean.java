/*
 * Base of the reply wrappers, which add only a typed data field; an unset code stays 0, never the
 * success value.
 */
package com.alvara.jiahemachine.bean;

/**
 * Common part of every backend reply: code is 200 on success, msg explains a refusal.
 */
public class BaseResponseBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
