/*
 * Read-only holder of a partner's staff member; id defaults to 0 and name to null when unset.
 */
package com.alvara.jiahemachine.bean;

/**
 * Staff member of the machine's partner.
 */
public class PartnerStaffBean {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
