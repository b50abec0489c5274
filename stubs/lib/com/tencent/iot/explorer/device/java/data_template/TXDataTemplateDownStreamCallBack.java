// Stand-in for the vendor's IoT device SDK (Tencent IoT Explorer device SDK), written from how
// IotCloudUtil uses it. The MQTT work is handed to Eclipse Paho.
package com.tencent.iot.explorer.device.java.data_template;

import org.json.JSONObject;

/**
 * Messages the cloud sends down on the data-template topics. The methods run on Paho's thread.
 */
public interface TXDataTemplateDownStreamCallBack {

    /** A "get_status_reply" on the property topic; gets the whole message. */
    void onGetStatusReplyCallBack(JSONObject data);

    /**
     * A "control" on the property topic; gets its "params". A non-null result is answered as a
     * "control_reply" with the result's "code" and "status".
     */
    JSONObject onControlCallBack(JSONObject params);

    /** Any other reply on the property topic; gets the raw message text. */
    void onReplyCallBack(String msg);

    /**
     * An "action" on the action topic. The result, {"code":..,"status":..,"response":{..}}, is
     * sent back as the "action_reply"; null is answered with a failure code.
     */
    JSONObject onActionCallBack(String actionId, JSONObject params);

    /** A "bind_device" on the service topic; gets the raw message text. */
    void onBindDeviceCallBack(String msg);

    /** An "unbind_device" on the service topic; gets the raw message text. */
    void onUnbindDeviceCallBack(String msg);
}
