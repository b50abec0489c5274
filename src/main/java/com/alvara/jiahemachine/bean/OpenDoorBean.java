/*
 * Holds the inputs for one door-open request and derives a matrix code from c and l.
 */
package com.alvara.jiahemachine.bean;

public class OpenDoorBean {

    /**
     * Defaults to 1 when never set.
     */
    private int cardAddress = 1;
    private int doorNumber;
    private int l;
    private int c;
    private int orderId;

    public int getC() {
        return c;
    }

    public int getCardAddress() {
        return cardAddress;
    }

    public int getDoorNumber() {
        return doorNumber;
    }

    public int getL() {
        return l;
    }

    /**
     * Computed as (c - 1) * 10 + (l - 1): c = 2, l = 3 gives 13; codes stay distinct only while l
     * is 1 to 10, and unset c and l give -11.
     */
    public int getMatrixCode() {
        return (c - 1) * 10 + (l - 1);
    }

    public int getOrderId() {
        return orderId;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setCardAddress(int cardAddress) {
        this.cardAddress = cardAddress;
    }

    public void setDoorNumber(int doorNumber) {
        this.doorNumber = doorNumber;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
