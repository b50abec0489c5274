/*
 * Holds a device name with its private key, certificate and pre-shared key, all as Strings, with
 * plain accessors.
 */
package com.alvara.jiahemachine.bean;

public class MachineCertBean {
    /**
     * Field names start with a capital letter, so the setters assign them without this. because
     * the parameter names differ in case.
     */
    private String DeviceName;
    private String DevicePrivateKey;
    private String DeviceCert;
    private String DevicePsk;

    public String getDeviceCert() {
        return DeviceCert;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getDevicePrivateKey() {
        return DevicePrivateKey;
    }

    public String getDevicePsk() {
        return DevicePsk;
    }

    public void setDeviceCert(String deviceCert) {
        DeviceCert = deviceCert;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setDevicePrivateKey(String devicePrivateKey) {
        DevicePrivateKey = devicePrivateKey;
    }

    public void setDevicePsk(String devicePsk) {
        DevicePsk = devicePsk;
    }
}
