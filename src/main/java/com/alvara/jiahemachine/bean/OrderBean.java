/*
 * Holds an order's numeric id and its payment number, which is kept as a String.
 */
package com.alvara.jiahemachine.bean;

public class OrderBean {
    private int id;
    private String pay_number;

    public int getId() {
        return id;
    }

    public String getPay_number() {
        return pay_number;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPay_number(String pay_number) {
        this.pay_number = pay_number;
    }
}
