/*
 * Wraps a list of app version entries as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class AppVersionResponse extends BaseResponseBean {

    private List<AppVersionBean> data;

    public List<AppVersionBean> getData() {
        return data;
    }

    public void setData(List<AppVersionBean> data) {
        this.data = data;
    }
}
