/*
 * Reads the installed app's version through getPackageInfo, which asks the PackageManager about
 * the app's own package and turns a lookup failure into null. Both public methods map that null to
 * a neutral value (0 or an empty string), so callers never see the exception.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version of the installed app, read from the PackageManager.
 */
public class ApkUtil {

    /**
     * The installed versionCode, compared with the server's build number to decide on an
     * update. Returns 0 when the package info cannot be read.
     */
    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        // getLongVersionCode exists only from Android P on; older releases offer just the int
        // versionCode field, which widens to long here without loss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * The installed versionName, or "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra data; looking up the app's own package should always
            // succeed, so the catch is only a fallback.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
