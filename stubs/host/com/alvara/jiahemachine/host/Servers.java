// The start of the server stand-ins: brings up the Backend and the Cloud stand-ins on 127.0.0.1
// (once per JVM), resets them to the seed and points the app at them the way the Info settings
// page and the installer would. Called by the launcher before the splash starts and by tests.
package com.alvara.jiahemachine.host;

import android.content.Context;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.common.IotCloudUtil;
import com.alvara.jiahemachine.common.SharePreUtil;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public final class Servers {
    /** The Apps the servers were pointed for before (Robolectric makes a new one per test). */
    private static final List<App> earlierApps = new ArrayList<>();

    private Servers() {
    }

    /**
     * Starts both stand-ins if need be, resets them, writes sp_ip/sp_port for the backend and sets
     * the broker URL. The IoT links of earlier Apps in this JVM are closed for good, as their
     * processes would be gone, so that their automatic reconnects do not fight the new App's link
     * for the same device.
     */
    public static synchronized void start(Context context) {
        Backend backend = Backend.get();
        Cloud cloud = Cloud.get();
        backend.reset();
        cloud.reset();
        App app = App.getInstance();
        for (App earlier : earlierApps) {
            if (earlier != app) {
                closeIotLink(earlier);
            }
        }
        earlierApps.clear();
        earlierApps.add(app);
        SharePreUtil.putString(context, "sp_ip", "127.0.0.1");
        SharePreUtil.putString(context, "sp_port", String.valueOf(backend.port()));
        IotCloudUtil.mBrokerURL = cloud.brokerUrl();
    }

    /** Ends the MQTT link of an earlier App for good: disconnected, with no reconnect cycle. */
    private static void closeIotLink(App earlier) {
        IotCloudUtil iot = earlier.getIotCloudUtil();
        if (iot == null) {
            return;
        }
        Object sdk = ReflectionHelpers.getField(iot, "mTxDataTemplateClient");
        MqttAsyncClient client = sdk == null ? null : ReflectionHelpers.getField(sdk, "client");
        if (client == null) {
            return;
        }
        // no reconnect after this disconnect, and none under way (closing the client instead races
        // with Paho's own background disconnect)
        MqttConnectOptions options = ReflectionHelpers.getField(client, "connOpts");
        if (options != null) {
            options.setAutomaticReconnect(false);
        }
        ReflectionHelpers.callInstanceMethod(client, "stopReconnectCycle");
        try {
            client.disconnectForcibly(0, 0, false);
        } catch (MqttException e) {
            // already disconnected
        }
    }
}
