/*
 * Thin wrapper over one private SharedPreferences file: each call looks the file up by name and
 * reads or writes a single key, so all settings share one namespace.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings (server ip/port, serial ports, ...) in the one preferences file "jiahe_config".
 */
public class SharePreUtil {

    private static final String PREFS_FILE = "jiahe_config";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * defValue is returned only when the key is absent.
     */
    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * Written synchronously, so the value is on disk before the caller goes on (settings are
     * often saved right before a restart).
     */
    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * SharedPreferences.getInt throws ClassCastException when the key holds another type, such as
     * a value saved with putString.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }
}
