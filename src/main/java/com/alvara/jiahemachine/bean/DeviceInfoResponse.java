/*
 * Carries a single device record as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class DeviceInfoResponse extends BaseResponseBean {

    private DeviceInfoBean data;

    public DeviceInfoBean getData() {
        return data;
    }

    public void setData(DeviceInfoBean data) {
        this.data = data;
    }
}
