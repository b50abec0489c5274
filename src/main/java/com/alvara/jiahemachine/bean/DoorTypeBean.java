/*
 * Pairs a numeric standard with its display string; the two are set separately and nothing keeps
 * them in step.
 */
package com.alvara.jiahemachine.bean;

public class DoorTypeBean {
    private String standard_str;
    private int standard;

    public int getStandard() {
        return standard;
    }

    public String getStandard_str() {
        return standard_str;
    }

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public void setStandard_str(String standard_str) {
        this.standard_str = standard_str;
    }
}
