/*
 * Describes one machine: id, numeric code, name and uuid, the merchant's name and phone, int flags
 * for process and self doors, a lock value, its list of doors, and a nested MachineCertBean.
 * Nothing is computed; each getter returns the stored field and each setter replaces it.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class MachineBean {
    private int id;
    /**
     * Boxed Long, so it stays null until set; unboxing an unset code into a long throws
     * NullPointerException.
     */
    private Long code;
    private String merchant_name;
    private String merchant_kf_tel;
    private int is_have_process;
    /**
     * Unlike the other flags this one is a String, so compare it as text.
     */
    private String is_lock;
    /**
     * Stored by reference; setDoors keeps the caller's list without copying, so later changes to
     * that list show through here.
     */
    private List<MachineDoorBean> doors;
    private String name;
    private String uuid;
    private int is_have_door_self;
    /**
     * Null until set; the certificate values are read through this nested record.
     */
    private MachineCertBean iot_data;

    public Long getCode() {
        return code;
    }

    public List<MachineDoorBean> getDoors() {
        return doors;
    }

    public int getId() {
        return id;
    }

    public MachineCertBean getIot_data() {
        return iot_data;
    }

    public int getIs_have_door_self() {
        return is_have_door_self;
    }

    public int getIs_have_process() {
        return is_have_process;
    }

    public String getIs_lock() {
        return is_lock;
    }

    public String getMerchant_kf_tel() {
        return merchant_kf_tel;
    }

    public String getMerchant_name() {
        return merchant_name;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public void setDoors(List<MachineDoorBean> doors) {
        this.doors = doors;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIot_data(MachineCertBean iot_data) {
        this.iot_data = iot_data;
    }

    public void setIs_have_door_self(int is_have_door_self) {
        this.is_have_door_self = is_have_door_self;
    }

    public void setIs_have_process(int is_have_process) {
        this.is_have_process = is_have_process;
    }

    public void setIs_lock(String is_lock) {
        this.is_lock = is_lock;
    }

    public void setMerchant_kf_tel(String merchant_kf_tel) {
        this.merchant_kf_tel = merchant_kf_tel;
    }

    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
