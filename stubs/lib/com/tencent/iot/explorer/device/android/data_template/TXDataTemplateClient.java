// Stand-in for the vendor's IoT device SDK (Tencent IoT Explorer device SDK), written from how
// IotCloudUtil uses it. The MQTT work is handed to Eclipse Paho.
//
// It does no credential signing: the user name is productId + devName and the password is the
// plain PSK. That is enough for a test broker, not for the vendor's cloud.
package com.tencent.iot.explorer.device.android.data_template;

import android.content.Context;
import android.util.Log;

import com.tencent.iot.explorer.device.java.data_template.TXDataTemplateDownStreamCallBack;
import com.tencent.iot.hub.device.java.core.common.Status;
import com.tencent.iot.hub.device.java.core.mqtt.TXMqttActionCallBack;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One device's data-template link over MQTT.
 *
 * Topics, for product P and device D:
 * down "$thing/down/property/P/D", "$thing/down/action/P/D", "$thing/down/service/P/D";
 * up "$thing/up/property/P/D", "$thing/up/action/P/D", "$thing/up/event/P/D".
 * Nothing is subscribed by the client itself; the app calls subscribe().
 */
public class TXDataTemplateClient {
    private static final String TAG = "TXDataTemplateClient";
    private static final int PUBLISH_QOS = 1;
    /** code of an action reply when the device could not handle the action */
    private static final int ACTION_FAILED = 1;

    private final String productId;
    private final String devName;
    private final String psk;
    private final TXMqttActionCallBack actionCallBack;
    private final TXDataTemplateDownStreamCallBack downStreamCallBack;
    private final Set<String> eventIds = new HashSet<>();
    private final Set<String> actionIds = new HashSet<>();
    private final AtomicInteger tokenCount = new AtomicInteger(0);
    private final String propertyDownTopic;
    private final String actionDownTopic;
    private final String serviceDownTopic;
    private final String propertyUpTopic;
    private final String actionUpTopic;
    private final String eventUpTopic;
    private MqttAsyncClient client;
    private MqttException createError;
    private volatile Object connectContext;

    public TXDataTemplateClient(Context context, String brokerURL, String productId, String devName,
            String psk, DisconnectedBufferOptions bufferOpts, MqttClientPersistence persistence,
            TXMqttActionCallBack actionCallBack, String jsonFileName,
            TXDataTemplateDownStreamCallBack downStreamCallBack) {
        this.productId = productId;
        this.devName = devName;
        this.psk = psk;
        this.actionCallBack = actionCallBack;
        this.downStreamCallBack = downStreamCallBack;
        String suffix = productId + "/" + devName;
        propertyDownTopic = "$thing/down/property/" + suffix;
        actionDownTopic = "$thing/down/action/" + suffix;
        serviceDownTopic = "$thing/down/service/" + suffix;
        propertyUpTopic = "$thing/up/property/" + suffix;
        actionUpTopic = "$thing/up/action/" + suffix;
        eventUpTopic = "$thing/up/event/" + suffix;

        loadTemplate(context, jsonFileName);

        String url = brokerURL != null ? brokerURL
                : "tcp://" + productId + ".iotcloud.tencentdevices.com:1883";
        try {
            client = new MqttAsyncClient(url, productId + devName,
                    persistence != null ? persistence : new MemoryPersistence());
            if (bufferOpts != null) {
                client.setBufferOpts(bufferOpts);
            }
            client.setCallback(new PahoCallback());
        } catch (MqttException | IllegalArgumentException e) {
            Log.e(TAG, "cannot make MQTT client for " + url, e);
            client = null;
            createError = e instanceof MqttException ? (MqttException) e : new MqttException(e);
        }
    }

    /**
     * Connects in the background; the result goes to onConnectCompleted. The user name and
     * password are filled in unless the options already have a user name.
     */
    public void connect(MqttConnectOptions options, Object userContext) {
        connectContext = userContext;
        if (client == null) {
            actionCallBack.onConnectCompleted(Status.ERROR, false, userContext,
                    "no MQTT client", createError);
            return;
        }
        if (options.getUserName() == null) {
            options.setUserName(productId + devName);
            if (psk != null) {
                options.setPassword(psk.toCharArray());
            }
        }
        try {
            client.connect(options, userContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    actionCallBack.onConnectCompleted(Status.OK, false, token.getUserContext(),
                            "connected", null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable cause) {
                    actionCallBack.onConnectCompleted(Status.ERROR, false, token.getUserContext(),
                            String.valueOf(cause), cause);
                }
            });
        } catch (MqttException e) {
            actionCallBack.onConnectCompleted(Status.ERROR, false, userContext, e.toString(), e);
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Disconnects in the background; the result goes to onDisconnectCompleted.
     */
    public void disConnect(Object userContext) {
        if (client == null) {
            actionCallBack.onDisconnectCompleted(Status.ERROR, userContext, "no MQTT client",
                    createError);
            return;
        }
        try {
            client.disconnect(userContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    actionCallBack.onDisconnectCompleted(Status.OK, token.getUserContext(),
                            "disconnected", null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable cause) {
                    actionCallBack.onDisconnectCompleted(Status.ERROR, token.getUserContext(),
                            String.valueOf(cause), cause);
                }
            });
        } catch (MqttException e) {
            actionCallBack.onDisconnectCompleted(Status.ERROR, userContext, e.toString(), e);
        }
    }

    /**
     * Asks Paho to subscribe; OK means the request went out, a failure later is only logged.
     */
    public Status subscribe(final String topic, int qos, Object userContext) {
        if (!isConnected()) {
            return Status.NOT_CONNECTED;
        }
        try {
            // The outcome only reaches the log here. The SDK also hands it to the action
            // callback's onSubscribeCompleted, which this stub never calls.
            client.subscribe(topic, qos, userContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Log.d(TAG, "subscribed " + topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable cause) {
                    Log.e(TAG, "subscribe failed " + topic, cause);
                }
            });
            return Status.OK;
        } catch (MqttException | IllegalArgumentException e) {
            Log.e(TAG, "subscribe failed " + topic, e);
            return Status.ERROR;
        }
    }

    /**
     * Posts one event on the event topic. The event id must be in the data template.
     */
    public Status eventSinglePost(String eventId, String type, JSONObject params) {
        if (!eventIds.contains(eventId)) {
            Log.e(TAG, "event not in data template: " + eventId);
            return Status.ERROR;
        }
        if (!isConnected()) {
            return Status.NOT_CONNECTED;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("method", "event_post");
            msg.put("clientToken", productId + "-" + tokenCount.getAndIncrement());
            msg.put("eventId", eventId);
            msg.put("type", type);
            msg.put("timestamp", System.currentTimeMillis());
            msg.put("params", params != null ? params : new JSONObject());
            return publish(eventUpTopic, msg);
        } catch (JSONException e) {
            Log.e(TAG, "event post failed", e);
            return Status.ERROR;
        }
    }

    private Status publish(String topic, JSONObject msg) {
        try {
            MqttMessage message = new MqttMessage(msg.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(PUBLISH_QOS);
            // The message is sent with no listener, so the action callback's onPublishCompleted is
            // never called. The SDK, by contrast, reports each publish through it.
            client.publish(topic, message);
            return Status.OK;
        } catch (MqttException e) {
            Log.e(TAG, "publish failed on " + topic, e);
            return e.getReasonCode() == MqttException.REASON_CODE_CLIENT_NOT_CONNECTED
                    ? Status.NOT_CONNECTED : Status.ERROR;
        }
    }

    /** Reads the event and action ids of the data template asset. */
    private void loadTemplate(Context context, String jsonFileName) {
        try (InputStream in = context.getAssets().open(jsonFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject template = new JSONObject(new String(out.toByteArray(),
                    StandardCharsets.UTF_8));
            addIds(template.optJSONArray("events"), eventIds);
            addIds(template.optJSONArray("actions"), actionIds);
        } catch (IOException | JSONException e) {
            // With no template every event and action is refused.
            Log.e(TAG, "cannot read data template " + jsonFileName, e);
        }
    }

    private static void addIds(JSONArray items, Set<String> ids) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has("id")) {
                ids.add(item.optString("id"));
            }
        }
    }

    private void onActionMessage(JSONObject msg) throws JSONException {
        if (!"action".equals(msg.optString("method"))) {
            Log.w(TAG, "ignored on action topic: " + msg);
            return;
        }
        String actionId = msg.optString("actionId");
        JSONObject params = msg.optJSONObject("params");
        JSONObject result = null;
        String failure;
        if (!actionIds.contains(actionId)) {
            failure = "action not in data template: " + actionId;
        } else {
            result = downStreamCallBack.onActionCallBack(actionId,
                    params != null ? params : new JSONObject());
            failure = "action not handled: " + actionId;
        }
        JSONObject reply = new JSONObject();
        reply.put("method", "action_reply");
        reply.put("clientToken", msg.optString("clientToken"));
        if (result != null) {
            reply.put("code", result.optInt("code", 0));
            reply.put("status", result.optString("status", ""));
            JSONObject response = result.optJSONObject("response");
            reply.put("response", response != null ? response : new JSONObject());
        } else {
            reply.put("code", ACTION_FAILED);
            reply.put("status", failure);
            reply.put("response", new JSONObject());
        }
        publish(actionUpTopic, reply);
    }

    private void onPropertyMessage(JSONObject msg, String text) throws JSONException {
        String method = msg.optString("method");
        if ("control".equals(method)) {
            JSONObject params = msg.optJSONObject("params");
            JSONObject result = downStreamCallBack.onControlCallBack(
                    params != null ? params : new JSONObject());
            if (result != null) {
                JSONObject reply = new JSONObject();
                reply.put("method", "control_reply");
                reply.put("clientToken", msg.optString("clientToken"));
                reply.put("code", result.optInt("code", 0));
                reply.put("status", result.optString("status", ""));
                publish(propertyUpTopic, reply);
            }
        } else if ("get_status_reply".equals(method)) {
            downStreamCallBack.onGetStatusReplyCallBack(msg);
        } else {
            downStreamCallBack.onReplyCallBack(text);
        }
    }

    private void onServiceMessage(JSONObject msg, String text) {
        String method = msg.optString("method");
        if ("bind_device".equals(method)) {
            downStreamCallBack.onBindDeviceCallBack(text);
        } else if ("unbind_device".equals(method)) {
            downStreamCallBack.onUnbindDeviceCallBack(text);
        } else {
            Log.w(TAG, "ignored on service topic: " + text);
        }
    }

    private class PahoCallback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // The first connect is reported by the connect listener.
            if (reconnect) {
                actionCallBack.onConnectCompleted(Status.OK, true, connectContext,
                        "reconnected to " + serverURI, null);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            actionCallBack.onConnectionLost(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            // An exception thrown to Paho would drop the connection, so all are caught here.
            try {
                JSONObject msg = new JSONObject(text);
                if (topic.equals(actionDownTopic)) {
                    onActionMessage(msg);
                } else if (topic.equals(propertyDownTopic)) {
                    onPropertyMessage(msg, text);
                } else if (topic.equals(serviceDownTopic)) {
                    onServiceMessage(msg, text);
                } else {
                    Log.w(TAG, "message on unknown topic " + topic);
                }
            } catch (Exception e) {
                Log.e(TAG, "bad message on " + topic + ": " + text, e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
