/*
 * Carries one OrderCardPaidBean as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class OrderCardPaidResponse extends BaseResponseBean {

    private OrderCardPaidBean data;

    public OrderCardPaidBean getData() {
        return data;
    }

    public void setData(OrderCardPaidBean data) {
        this.data = data;
    }
}
