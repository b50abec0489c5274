/*
 * Carries the bound machine as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class MachineBindResponse extends BaseResponseBean {

    private MachineBean data;

    public MachineBean getData() {
        return data;
    }

    public void setData(MachineBean data) {
        this.data = data;
    }
}
