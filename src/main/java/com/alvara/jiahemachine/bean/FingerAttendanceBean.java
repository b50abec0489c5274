/*
 * Read-only holder of the name returned after storing attendance; null until set.
 */
package com.alvara.jiahemachine.bean;

/**
 * Staff member whose attendance was stored.
 */
public class FingerAttendanceBean {
    private String name;

    public String getName() {
        return name;
    }
}
