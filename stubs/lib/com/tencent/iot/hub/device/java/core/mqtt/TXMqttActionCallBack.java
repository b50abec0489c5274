// Stand-in for the vendor's IoT device SDK (Tencent IoT Explorer device SDK), written from how
// IotCloudUtil uses it. The MQTT work is handed to Eclipse Paho.
package com.tencent.iot.hub.device.java.core.mqtt;

import com.tencent.iot.hub.device.java.core.common.Status;

/**
 * Connection events of a client. The methods run on Paho's threads.
 */
public abstract class TXMqttActionCallBack {

    /**
     * Called when a connect attempt ends, and again after each automatic reconnect (reconnect is
     * then true and userContext is the one given to the first connect).
     */
    public abstract void onConnectCompleted(Status status, boolean reconnect, Object userContext,
            String msg, Throwable cause);

    /**
     * Called when a disconnect asked for by the app ends.
     */
    public abstract void onDisconnectCompleted(Status status, Object userContext, String msg,
            Throwable cause);

    /**
     * Called when the link drops without the app asking for it.
     */
    public abstract void onConnectionLost(Throwable cause);
}
