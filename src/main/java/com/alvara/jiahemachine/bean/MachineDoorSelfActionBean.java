/*
 * Records one action on a self door: the staff id, the door id, an action type and a self type,
 * all as ints with plain accessors.
 */
package com.alvara.jiahemachine.bean;

public class MachineDoorSelfActionBean {
    private int self_staff_id;
    private int door_id;
    /**
     * action_type and self_type are raw ints; no constants or checks limit their values here.
     */
    private int action_type;
    private int self_type;

    public int getAction_type() {
        return action_type;
    }

    public int getDoor_id() {
        return door_id;
    }

    public int getSelf_staff_id() {
        return self_staff_id;
    }

    public int getSelf_type() {
        return self_type;
    }

    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    public void setDoor_id(int door_id) {
        this.door_id = door_id;
    }

    public void setSelf_staff_id(int self_staff_id) {
        this.self_staff_id = self_staff_id;
    }

    public void setSelf_type(int self_type) {
        this.self_type = self_type;
    }
}
