/*
 * Typed reply wrapper: code and msg come from BaseResponseBean, and the order from data.
 */
package com.alvara.jiahemachine.bean;

/**
 * Response wrapper carrying the created order, null until set.
 */
public class OrderResponse extends BaseResponseBean {
    private OrderBean data;

    public OrderBean getData() {
        return data;
    }
}
