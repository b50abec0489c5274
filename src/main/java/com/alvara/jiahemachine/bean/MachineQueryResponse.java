/*
 * Carries a list of machines as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineQueryResponse extends BaseResponseBean {

    private List<MachineBean> data;

    public List<MachineBean> getData() {
        return data;
    }

    public void setData(List<MachineBean> data) {
        this.data = data;
    }
}
