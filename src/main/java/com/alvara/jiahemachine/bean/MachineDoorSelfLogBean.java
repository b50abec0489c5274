/*
 * Records one log entry for a self door: an entry id, the staff member by id and name, an action
 * type, and a title with two standard strings. It shares the title and standard fields with
 * MachineDoorSelfBean but has no door or machine fields, so nothing in an entry itself names its
 * door.
 */
package com.alvara.jiahemachine.bean;

public class MachineDoorSelfLogBean {
    private int self_staff_id;
    /**
     * A raw int with no constants or checks in this class.
     */
    private int action_type;
    private int id;
    private String self_staff_name;
    private String self_thing_title;
    private String self_thing_standard1;
    private String self_thing_standard2;

    public int getAction_type() {
        return action_type;
    }

    public int getId() {
        return id;
    }

    public int getSelf_staff_id() {
        return self_staff_id;
    }

    public String getSelf_staff_name() {
        return self_staff_name;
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

    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSelf_staff_id(int self_staff_id) {
        this.self_staff_id = self_staff_id;
    }

    public void setSelf_staff_name(String self_staff_name) {
        this.self_staff_name = self_staff_name;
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
}
