/*
 * Read-only holder for a published build; build stays text, so comparing it with the long version
 * code needs a numeric parse first.
 */
package com.alvara.jiahemachine.bean;

/**
 * Published app build. build is numeric text compared with the installed version code, path is the APK URL.
 */
public class AppVersionBean {
    private String build;
    private String path;
    private String body;

    public String getBuild() {
        return build;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }
}
