/*
 * Carries one self door action record as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class MachineDoorSelfActionBeanResponse extends BaseResponseBean {

    private MachineDoorSelfActionBean data;

    public MachineDoorSelfActionBean getData() {
        return data;
    }

    public void setData(MachineDoorSelfActionBean data) {
        this.data = data;
    }
}
