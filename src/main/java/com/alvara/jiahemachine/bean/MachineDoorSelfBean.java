/*
 * Describes one self door record: its id, code, address, c and l values, matrix and alias name,
 * int/String pairs for type, self type and self status, a title with two standard strings, the
 * staff member by id and name, the machine code, and a list of log entries. There is no logic;
 * each getter returns its field as stored and each setter replaces it, so the paired int and
 * String values can disagree if only one side is set.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineDoorSelfBean {
    private int id;
    private int type;
    private String type_str;
    private int code;
    /**
     * Defaults to 0 here, unlike the address field in MachineDoorBean, which starts at 1.
     */
    private int address;
    private int c;
    private int l;
    private String matrix;
    private String alias_name;
    private int self_type;
    private String self_type_str;
    private int self_status;
    private String self_status_str;

    /**
     * The title and two standard strings mirror the same-named fields in MachineDoorSelfLogBean.
     */
    private String self_thing_title;
    private String self_thing_standard1;
    private String self_thing_standard2;

    private int self_staff_id;
    private String self_staff_name;

    /**
     * A String here, while MachineDoorBean keeps machine_code as a Long, so matching the two needs
     * a conversion.
     */
    private String machine_code;

    /**
     * Held by reference and null until set; setSelf_door_logs stores the caller's list without
     * copying.
     */
    private List<MachineDoorSelfLogBean> self_door_logs;

    public int getAddress() {
        return address;
    }

    public String getAlias_name() {
        return alias_name;
    }

    public int getC() {
        return c;
    }

    public int getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public int getL() {
        return l;
    }

    public String getMachine_code() {
        return machine_code;
    }

    public String getMatrix() {
        return matrix;
    }

    /**
     * Returns the stored list itself, so changes made through it change this record; check for
     * null first.
     */
    public List<MachineDoorSelfLogBean> getSelf_door_logs() {
        return self_door_logs;
    }

    public int getSelf_staff_id() {
        return self_staff_id;
    }

    public String getSelf_staff_name() {
        return self_staff_name;
    }

    public int getSelf_status() {
        return self_status;
    }

    public String getSelf_status_str() {
        return self_status_str;
    }

    public String getSelf_thing_standard1() {
        return self_thing_standard1;
    }

    public String getSelf_thing_standard2() {
        return self_thing_standard2;
    }

    public String getSelf_thing_title() {
        return self_thing_title;
    }

    public int getSelf_type() {
        return self_type;
    }

    public String getSelf_type_str() {
        return self_type_str;
    }

    public int getType() {
        return type;
    }

    public String getType_str() {
        return type_str;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setAlias_name(String alias_name) {
        this.alias_name = alias_name;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setMachine_code(String machine_code) {
        this.machine_code = machine_code;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public void setSelf_door_logs(List<MachineDoorSelfLogBean> self_door_logs) {
        this.self_door_logs = self_door_logs;
    }

    public void setSelf_staff_id(int self_staff_id) {
        this.self_staff_id = self_staff_id;
    }

    public void setSelf_staff_name(String self_staff_name) {
        this.self_staff_name = self_staff_name;
    }

    /**
     * Updates only the int; self_status_str keeps its earlier text until setSelf_status_str is
     * called.
     */
    public void setSelf_status(int self_status) {
        this.self_status = self_status;
    }

    public void setSelf_status_str(String self_status_str) {
        this.self_status_str = self_status_str;
    }

    public void setSelf_thing_standard1(String self_thing_standard1) {
        this.self_thing_standard1 = self_thing_standard1;
    }

    public void setSelf_thing_standard2(String self_thing_standard2) {
        this.self_thing_standard2 = self_thing_standard2;
    }

    public void setSelf_thing_title(String self_thing_title) {
        this.self_thing_title = self_thing_title;
    }

    /**
     * Same as self_status: self_type_str is not refreshed by this setter.
     */
    public void setSelf_type(int self_type) {
        this.self_type = self_type;
    }

    public void setSelf_type_str(String self_type_str) {
        this.self_type_str = self_type_str;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets only the text; type is left as it was.
     */
    public void setType_str(String type_str) {
        this.type_str = type_str;
    }
}
