/*
 * Carries one PartnerProcessBean as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class PartnerProcessResponse extends BaseResponseBean {

    private PartnerProcessBean data;

    public PartnerProcessBean getData() {
        return data;
    }

    public void setData(PartnerProcessBean data) {
        this.data = data;
    }
}
