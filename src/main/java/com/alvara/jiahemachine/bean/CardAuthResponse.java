/*
 * Carries one card check result as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class CardAuthResponse extends BaseResponseBean {

    private CardAuthBean data;

    public CardAuthBean getData() {
        return data;
    }

    public void setData(CardAuthBean data) {
        this.data = data;
    }
}
