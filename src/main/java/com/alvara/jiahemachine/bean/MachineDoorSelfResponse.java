/*
 * Carries a list of self door records as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineDoorSelfResponse extends BaseResponseBean {

    private List<MachineDoorSelfBean> data;

    public List<MachineDoorSelfBean> getData() {
        return data;
    }

    public void setData(List<MachineDoorSelfBean> data) {
        this.data = data;
    }
}
