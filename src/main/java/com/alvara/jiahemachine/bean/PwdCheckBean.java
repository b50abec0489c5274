/*
 * Read-only holder of the check result; an unset flag is 0, which refuses.
 */
package com.alvara.jiahemachine.bean;

/**
 * Result of the admin password check: flag 0 refuses, 1 is the admin menu, 2 the operator menu.
 */
public class PwdCheckBean {
    private int flag;

    public int getFlag() {
        return flag;
    }
}
