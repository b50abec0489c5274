/*
 * Typed reply wrapper: code and msg come from BaseResponseBean, so getData() can still be null
 * when getCode() is 200.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

/**
 * Response wrapper whose data is a list of AdvertisementBean, null until set.
 */
public class AdvertisementResponse extends BaseResponseBean {
    private List<AdvertisementBean> data;

    public List<AdvertisementBean> getData() {
        return data;
    }
}
