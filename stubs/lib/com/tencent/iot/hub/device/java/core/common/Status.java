// Stand-in for the vendor's IoT device SDK (Tencent IoT Explorer device SDK), written from how
// IotCloudUtil uses it. The MQTT work is handed to Eclipse Paho.
package com.tencent.iot.hub.device.java.core.common;

/**
 * Result of a client call.
 */
public enum Status {
    OK,
    ERROR,
    NOT_CONNECTED
}
