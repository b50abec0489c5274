/*
 * Carries a list of PartnerStaffBean entries as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class PartnerStaffResponse extends BaseResponseBean {

    private List<PartnerStaffBean> data;

    public List<PartnerStaffBean> getData() {
        return data;
    }

    public void setData(List<PartnerStaffBean> data) {
        this.data = data;
    }
}
