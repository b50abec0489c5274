// Stand-in for the vendor's IoT device SDK (Tencent IoT Explorer device SDK), written from how
// IotCloudUtil uses it. The MQTT work is handed to Eclipse Paho.
package com.tencent.iot.explorer.device.java.mqtt;

/**
 * A user context tag for a client call: a request type and a number.
 */
public class TXMqttRequest {
    private final String requestType;
    private final int requestId;

    public TXMqttRequest(String requestType, int requestId) {
        this.requestType = requestType;
        this.requestId = requestId;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "TXMqttRequest{" + requestType + ", " + requestId + "}";
    }
}
