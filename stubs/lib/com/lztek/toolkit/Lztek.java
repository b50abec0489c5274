package com.lztek.toolkit;

import android.content.Context;

/**
 * Stand-in for the board vendor's SDK (a device: watchdog, navigation bar, silent install), written
 * from its callers in App. It makes the board a platform-B board and only records what it is told,
 * in the public fields below, for the host and the tests to read.
 */
public class Lztek {
    private static Lztek sInstance;

    public boolean watchDogEnabled;
    public int watchDogFeeds;
    public boolean navigationBarHidden;
    public String installedApkPath;

    private Lztek() {
    }

    public static synchronized Lztek create(Context context) {
        if (sInstance == null) {
            sInstance = new Lztek();
        }
        return sInstance;
    }

    public String getApiVersion() {
        return "stand-in 1.0";
    }

    public boolean watchDogEnable() {
        watchDogEnabled = true;
        return true;
    }

    public void watchDogFeed() {
        if (watchDogEnabled) {
            watchDogFeeds++;
        }
    }

    public void watchDogDisable() {
        watchDogEnabled = false;
    }

    public void hideNavigationBar() {
        navigationBarHidden = true;
    }

    public void showNavigationBar() {
        navigationBarHidden = false;
    }

    public void installApplication(String apkPath) {
        installedApkPath = apkPath;
    }
}
