/*
 * Holds the outcome of a card check: a staff id, the machine's code, id and name, and an action
 * flag. It has no logic; each getter returns its field and each setter replaces it.
 */
package com.alvara.jiahemachine.bean;

public class CardAuthBean {
    private int staff_id;
    private String machine_code;
    private int machine_id;
    private String machine_name;
    /**
     * A String, not an enum or int, so any text is accepted and must be compared as text.
     */
    private String action_flag;

    public String getAction_flag() {
        return action_flag;
    }

    public String getMachine_code() {
        return machine_code;
    }

    public int getMachine_id() {
        return machine_id;
    }

    public String getMachine_name() {
        return machine_name;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public void setAction_flag(String action_flag) {
        this.action_flag = action_flag;
    }

    public void setMachine_code(String machine_code) {
        this.machine_code = machine_code;
    }

    public void setMachine_id(int machine_id) {
        this.machine_id = machine_id;
    }

    public void setMachine_name(String machine_name) {
        this.machine_name = machine_name;
    }

    public void setStaff_id(int staff_id) {
        this.staff_id = staff_id;
    }
}
