/*
 * Carries a list of stock records as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineOutStockResponse extends BaseResponseBean {
    private List<MachineOutStockBean> data;

    public List<MachineOutStockBean> getData() {
        return data;
    }

    public void setData(List<MachineOutStockBean> data) {
        this.data = data;
    }
}
