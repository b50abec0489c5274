/*
 * Staff record that is Serializable, so it can be passed as one object, for example in an Intent
 * extra; only name and the fingerprint template have setters, so only they can change after the
 * record is filled.
 */
package com.alvara.jiahemachine.bean;

import java.io.Serializable;

/**
 * Staff member. fingerprint_code is the Base64 fingerprint template, empty when none is enrolled.
 */
public class StaffManageBean implements Serializable {
    private int id;
    private String name;
    private String phone;
    private String fingerprint_code;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getFingerprint_code() {
        return fingerprint_code;
    }

    public void setFingerprint_code(String fingerprint_code) {
        this.fingerprint_code = fingerprint_code;
    }
}
