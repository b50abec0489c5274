// Stand-in for the IoT cloud the cabinet talks to (a server that commands machines): an MQTT broker
// on 127.0.0.1 (Moquette) and the cloud's side of the data-template topics. It publishes action
// messages on a device's downstream action topic, in the JSON the SDK replacement parses, and keeps
// the action replies and events the device publishes, so a test can wait for them.
package com.alvara.jiahemachine.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One broker per JVM on a fixed free port of 127.0.0.1 ({@link #get()}); {@link #reset()} forgets
 * what was recorded. Devices connect as the SDK replacement does (any user name and password).
 */
public class Cloud {
    /** The product the app's IotCloudUtil names. */
    public static final String PRODUCT_ID = "3TPUZXLWRD";
    private static final String CLIENT_ID = "cloud";

    private static Cloud instance;

    private final Server broker = new Server();
    private final int port;
    private final AtomicInteger tokens = new AtomicInteger(1);
    /** client id -> the topics it is subscribed to */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final List<JsonObject> replies = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    /** {clientId, username, password} of each device connect, oldest first */
    private final List<JsonObject> connects = new ArrayList<>();

    public static synchronized Cloud get() {
        if (instance == null) {
            try {
                instance = new Cloud();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the MQTT broker", e);
            }
        }
        return instance;
    }

    private Cloud() throws IOException {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        // The broker accepts every client without checking its user name or password, unlike the
        // real cloud, which refuses a device whose credentials do not check out.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("immediate_buffer_flush", "true");
        // one interceptor thread: a device's connect and subscribe are recorded in order
        p.setProperty("intercept.thread_pool.size", "1");
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new Recorder()));
    }

    public int port() {
        return port;
    }

    /** The broker URL to give the device, e.g. "tcp://127.0.0.1:41234". */
    public String brokerUrl() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Forgets the recorded replies and events (subscriptions are the devices' and stay). */
    public synchronized void reset() {
        replies.clear();
        events.clear();
        connects.clear();
    }

    /** "$thing/down/action/PRODUCT/devName": where the cloud sends actions to a device. */
    public static String actionTopic(String devName) {
        return "$thing/down/action/" + PRODUCT_ID + "/" + devName;
    }

    /**
     * Sends action actionId with params to device devName and returns the message's clientToken,
     * which the device's reply carries. A device not subscribed then does not get it (as offline).
     */
    public String action(String devName, String actionId, JsonObject params) {
        String token = "cloud-" + tokens.getAndIncrement();
        JsonObject msg = new JsonObject();
        msg.addProperty("method", "action");
        msg.addProperty("clientToken", token);
        msg.addProperty("actionId", actionId);
        msg.addProperty("timestamp", System.currentTimeMillis() / 1000);
        msg.add("params", params != null ? params : new JsonObject());
        byte[] payload = msg.toString().getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(actionTopic(devName))
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload))
                .build(), CLIENT_ID);
        return token;
    }

    /** The device's action_reply for clientToken, waiting up to ms; null if none came. */
    public synchronized JsonObject awaitReply(String clientToken, long ms) throws InterruptedException {
        return awaitFirst(replies, "clientToken", clientToken, ms);
    }

    /** The first event eventId (e.g. "machine_heart") recorded since reset, waiting up to ms. */
    public synchronized JsonObject awaitEvent(String eventId, long ms) throws InterruptedException {
        return awaitFirst(events, "eventId", eventId, ms);
    }

    /** The first message of list whose key holds value, waiting up to ms (the caller holds the lock). */
    private JsonObject awaitFirst(List<JsonObject> list, String key, String value, long ms)
            throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (JsonObject m : list) {
                if (m.has(key) && value.equals(m.get(key).getAsString())) {
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Whether device devName is subscribed to its action topic, waiting up to ms. */
    public synchronized boolean awaitSubscribed(String devName, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        String topic = actionTopic(devName);
        while (true) {
            for (Set<String> topics : subscriptions.values()) {
                if (topics.contains(topic)) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    /** The connects ({clientId, username, password}) recorded since reset, waiting up to ms for count of them. */
    public synchronized List<JsonObject> awaitConnects(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (connects.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return new ArrayList<>(connects);
    }

    /** Drops the connection of clientId (as a network cut), so the device has to reconnect. */
    public boolean drop(String clientId) {
        return broker.disconnectClient(clientId);
    }

    /** The action replies recorded since reset, oldest first. */
    public synchronized List<JsonObject> replies() {
        return new ArrayList<>(replies);
    }

    /** The events recorded since reset, oldest first. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized void onMessage(String topic, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        msg.addProperty("topic", topic);
        if (topic.startsWith("$thing/up/action/")) {
            replies.add(msg);
        } else if (topic.startsWith("$thing/up/event/")) {
            events.add(msg);
        }
        notifyAll();
    }

    private synchronized void onDeviceConnect(InterceptConnectMessage msg) {
        JsonObject c = new JsonObject();
        c.addProperty("clientId", msg.getClientID());
        c.addProperty("username", msg.getUsername());
        c.addProperty("password", msg.getPassword() == null ? null
                : new String(msg.getPassword(), StandardCharsets.UTF_8));
        connects.add(c);
        notifyAll();
    }

    private synchronized void onSubscriptions(String clientId, String topic, boolean clear) {
        if (clear) {
            subscriptions.remove(clientId);
        } else {
            subscriptions.computeIfAbsent(clientId, k -> new HashSet<>()).add(topic);
        }
        notifyAll();
    }

    private class Recorder extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "cloud-recorder";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                onMessage(msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8));
            } finally {
                msg.getPayload().release();
            }
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            onSubscriptions(msg.getClientID(), msg.getTopicFilter(), false);
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            onSubscriptions(msg.getClientID(), null, true);
            onDeviceConnect(msg);
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            onSubscriptions(msg.getClientID(), null, true);
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            onSubscriptions(msg.getClientID(), null, true);
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }
}
