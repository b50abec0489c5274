// The start of the server stand-ins: brings up the Backend and the Cloud stand-ins on 127.0.0.1
// (once per JVM), resets them to the seed and points the app at them the way the Info settings
// page and the installer would. Called by the launcher before the splash starts and by tests.
package com.alvara.jiahemachine.host;

import android.content.Context;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.common.IotCloudUtil;
import com.alvara.jiahemachine.common.SharePreUtil;

public final class Servers {
    /** The App the servers were last pointed for (Robolectric makes a new one per test). */
    private static App lastApp;

    private Servers() {
    }

    /**
     * Starts both stand-ins if need be, resets them, writes sp_ip/sp_port for the backend and sets
     * the broker URL. The IoT link of an earlier App in this JVM is closed, so that its automatic
     * reconnect does not fight the new App's link for the same device.
     */
    public static synchronized void start(Context context) {
        Backend backend = Backend.get();
        Cloud cloud = Cloud.get();
        backend.reset();
        cloud.reset();
        App app = App.getInstance();
        if (lastApp != null && lastApp != app && lastApp.getIotCloudUtil() != null
                && lastApp.getIotCloudUtil().isConnected()) {
            lastApp.getIotCloudUtil().disconnect();
        }
        lastApp = app;
        SharePreUtil.putString(context, "sp_ip", "127.0.0.1");
        SharePreUtil.putString(context, "sp_port", String.valueOf(backend.port()));
        IotCloudUtil.mBrokerURL = cloud.brokerUrl();
    }
}
