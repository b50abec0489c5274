/*
 * Read-only holder of a process's id and name, with its recommended doors as ProcessDoorDataBean
 * entries; the door list is null when unset.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

/**
 * One process with the doors recommended for it.
 */
public class ProcessDataBean {
    private int id;
    private String name;
    private List<ProcessDoorDataBean> doors;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ProcessDoorDataBean> getDoors() {
        return doors;
    }
}
