/*
 * Carries a list of door records as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineDoorResponse extends BaseResponseBean {
    private List<MachineDoorBean> data;

    public List<MachineDoorBean> getData() {
        return data;
    }

    public void setData(List<MachineDoorBean> data) {
        this.data = data;
    }
}
