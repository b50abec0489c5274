/*
 * Describes one device record: a numeric id and uuid, the app version code and build, a free text
 * body, a platform category, and two int flags for machine binding and first setup. Every member
 * is a plain getter or setter with no checks.
 */
package com.alvara.jiahemachine.bean;

public class DeviceInfoBean {
    private int id;
    private String uuid;
    /**
     * Version code and build are Strings, so any ordering between versions must be parsed by the
     * caller.
     */
    private String app_version_code;
    private String app_version_build;
    private String body;
    private String platform_category;
    /**
     * These flags are ints rather than booleans; both stay 0 until set.
     */
    private int is_bind_machine;
    private int is_first_setup;

    public String getApp_version_build() {
        return app_version_build;
    }

    public String getApp_version_code() {
        return app_version_code;
    }

    public String getBody() {
        return body;
    }

    public int getId() {
        return id;
    }

    public int getIs_bind_machine() {
        return is_bind_machine;
    }

    public int getIs_first_setup() {
        return is_first_setup;
    }

    public String getPlatform_category() {
        return platform_category;
    }

    public String getUuid() {
        return uuid;
    }

    public void setApp_version_build(String app_version_build) {
        this.app_version_build = app_version_build;
    }

    public void setApp_version_code(String app_version_code) {
        this.app_version_code = app_version_code;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_bind_machine(int is_bind_machine) {
        this.is_bind_machine = is_bind_machine;
    }

    public void setIs_first_setup(int is_first_setup) {
        this.is_first_setup = is_first_setup;
    }

    public void setPlatform_category(String platform_category) {
        this.platform_category = platform_category;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
