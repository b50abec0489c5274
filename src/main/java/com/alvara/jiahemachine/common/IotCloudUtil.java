/*
 * Links this device to a cloud IoT data-template service over MQTT and turns cloud "action"
 * commands into broadcasts inside the app. The constructor reads the device code and key from
 * MachineDataUtil and builds the action topic. connect() then creates the data-template client
 * with the two callback objects declared below. Once the connection completes, the action topic is
 * subscribed. Each recognised action is sent on as an Intent limited to this app's own package,
 * and the cloud gets back a fixed success reply. All instances share one static request counter
 * and the static device name.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.iot.explorer.device.android.data_template.TXDataTemplateClient;
import com.tencent.iot.explorer.device.java.data_template.TXDataTemplateDownStreamCallBack;
import com.tencent.iot.explorer.device.java.mqtt.TXMqttRequest;
import com.tencent.iot.hub.device.java.core.common.Status;
import com.tencent.iot.hub.device.java.core.mqtt.TXMqttActionCallBack;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.json.JSONException;
import org.json.JSONObject;

public class IotCloudUtil {
    /**
     * Passed to the client unchanged; it stays null unless other code sets it before connect().
     */
    public static String mBrokerURL = null;
    public static String mProductID = "3TPUZXLWRD";
    /**
     * Static, so the last constructed instance's device code overwrites it for every instance and
     * for any other code reading it.
     */
    public static String mDevName = "";
    public String mDevPSK = null;
    private String mDevCertName = "iot_cert.crt";
    private String mDevKeyName = "iot_private.key";
    public static String mJsonFileName = "box_model.json";
    private static String TAG = "IotCloudUtil";
    /**
     * Built once in the constructor, for example device code "A001" gives
     * "$thing/down/action/3TPUZXLWRD/A001"; it is subscribed after every completed connection.
     */
    private final String mActionDownStreamTopic;
    /**
     * Stays null until connect() runs, so isConnected(), disconnect() and sendHeartMsg() depend on
     * connect() having been called first.
     */
    private TXDataTemplateClient mTxDataTemplateClient;
    private final Context mContext;

    public IotCloudUtil(Context context) {
        mContext = context;
        mDevName = MachineDataUtil.getInstance().getDeviceCode();
        mDevPSK = MachineDataUtil.getInstance().getDevicePsk();
        // The device name must already be set at this point, because the topic string is fixed
        // here and never rebuilt.
        mActionDownStreamTopic = "$thing/down/action/" + mProductID + "/" + mDevName;
    }

    /**
     * Each call builds a new client from the current static product, broker and device fields,
     * replacing any earlier client reference, and then starts an asynchronous connect. The result
     * arrives later in mqttActionCallBack.onConnectCompleted.
     */
    public void connect() {
        //1 初始化
        mTxDataTemplateClient = new TXDataTemplateClient(mContext, mBrokerURL, mProductID, mDevName, mDevPSK, null, null, mqttActionCallBack, mJsonFileName, mTXDataTemplateDownStreamCallBack);
        //2 设置链接参数
        MqttConnectOptions options = new MqttConnectOptions();
        // Paho measures both values in seconds: the connect attempt waits up to 8 s, and a
        // keep-alive ping is sent after 240 s without traffic.
        options.setConnectionTimeout(8);
        options.setKeepAliveInterval(240);
        // With automatic reconnect, Paho reconnects by itself after a drop, and onConnectCompleted
        // runs again, which subscribes again.
        options.setAutomaticReconnect(true);
        //3 链接
        TXMqttRequest request = new TXMqttRequest("connect", requestID.getAndIncrement());
        mTxDataTemplateClient.connect(options, request);
    }

    /**
     * Returns false before the first connect(), when no client exists, instead of asking the
     * client.
     */
    public boolean isConnected() {
        if (mTxDataTemplateClient == null) {
            return false;
        }
        return mTxDataTemplateClient.isConnected();
    }

    /**
     * Sends an asynchronous disconnect through the client made by connect(); completion is
     * reported in onDisconnectCompleted.
     */
    public void disconnect() {
        TXMqttRequest request = new TXMqttRequest("disconnect", requestID.getAndIncrement());
        mTxDataTemplateClient.disConnect(request);
    }

    //订阅回调
    private final TXMqttActionCallBack mqttActionCallBack = new TXMqttActionCallBack(){

        // Runs after the first connect and after each automatic reconnect, because the subscribe
        // below does not check the reconnect flag.
        @Override
        public void onConnectCompleted(Status status, boolean reconnect, Object userContext, String errMsg, Throwable errorThrowable) {
            Log.e(TAG, "onConnectCompleted:" + status);
            TXMqttRequest request = new TXMqttRequest("subscribeTopic", requestID.getAndIncrement());
            // Subscribes with QoS 0, so an action sent while the link is down is not redelivered.
            // A non-OK status is only logged and not retried until the next connection completes.
            Status ret = mTxDataTemplateClient.subscribe(mActionDownStreamTopic,0,request);
            if (Status.OK != ret) {
                Log.e(TAG,"subscribeTopic failed! " + mActionDownStreamTopic);
            }
        }

        @Override
        public void onDisconnectCompleted(Status status, Object userContext, String errMsg, Throwable errorThrowable) {
            // a clean disconnect reports no throwable
            Log.e(TAG, "onDisconnectCompleted : " + (errorThrowable != null ? errorThrowable.getMessage() : status));
        }

        // Only logs; recovery is left to the automatic reconnect set in connect().
        @Override
        public void onConnectionLost(Throwable cause) {
            Log.e(TAG, "onConnectionLost : " + cause.getMessage());
        }
    };

    //设备上线后,云端向设备发送消息的回调
    private final TXDataTemplateDownStreamCallBack mTXDataTemplateDownStreamCallBack = new TXDataTemplateDownStreamCallBack() {

        @Override
        public void onGetStatusReplyCallBack(JSONObject response) {
            Log.e(TAG, "onGetStatusReplyCallBack:" + response.toString());
        }

        // Property control messages are logged and then answered with null, so no reply object is
        // built here.
        @Override
        public JSONObject onControlCallBack(JSONObject controlData) {
            Log.e(TAG, "onControlCallBack:" + controlData.toString());
            return null;
        }

        @Override
        public void onReplyCallBack(String response) {
            Log.e(TAG, "onReplyCallBack:" + response);
        }

        // Dispatches on actionId. Each known action reads its fields from params, broadcasts an
        // Intent carrying them, and returns {"code":0,"status":"","response":{...}}. The client
        // sends that object back to the cloud as the action reply.
        @Override
        public JSONObject onActionCallBack(String actionId, JSONObject params) {
            Log.e(TAG, "onActionCallBack:" + actionId);
            // Every getString/getInt below throws JSONException when a key is missing or cannot be
            // read as the requested type, and the catch then returns null.
            try {
                // actionId is compared by exact, case-sensitive equality; a missing field throws
                // before the broadcast, so no Intent goes out for a malformed command.
                if (actionId.equals("open_door")) {
                    String scene = params.getString("scene");
                    int openDoorNum = params.getInt("door_num");
                    Log.e(TAG, "openDoorNum:" + openDoorNum);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.opendoor");
                    intent.putExtra("scene", scene);
                    intent.putExtra("door_num", openDoorNum);
                    // Naming the package keeps the broadcast inside this app, so only its own
                    // receivers for the action string get it.
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    // Only this action's reply uses the key "door_status"; every other action
                    // below replies with "status". Both values are the string "1", as the action
                    // output expects strings.
                    responseDataObj.put("door_status", "1");
                    responseObj.put("response", responseDataObj);
                    // The success reply is sent back as soon as the broadcast is queued, not after
                    // the app has acted on it.
                    return responseObj;
                }
                // Needs scene, door_num and order_id; order_id is read with getInt, so a value
                // that cannot be read as a number makes the whole action return null.
                if (actionId.equals("user_qrcode_success")) {
                    Log.e(TAG, "user_qrcode_success");
                    String scene = params.getString("scene");
                    int doorNum = params.getInt("door_num");
                    Log.e(TAG, "doorNum:" + doorNum);
                    int orderId = params.getInt("order_id");
                    Log.e(TAG, "orderId:" + orderId);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.qrcode_scan");
                    intent.putExtra("door_num", doorNum);
                    intent.putExtra("order_id", orderId);
                    intent.putExtra("scene", scene);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // Reads the same three fields as the QR-code action and differs only in the
                // broadcast action string.
                if (actionId.equals("user_paid_success")) {
                    Log.e(TAG, "user_paid_success");
                    String scene = params.getString("scene");
                    int doorNum = params.getInt("door_num");
                    Log.e(TAG, "doorNum:" + doorNum);
                    int orderId = params.getInt("order_id");
                    Log.e(TAG, "orderId:" + orderId);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.qrcode_paid");
                    intent.putExtra("door_num", doorNum);
                    intent.putExtra("order_id", orderId);
                    intent.putExtra("scene", scene);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                if (actionId.equals("user_deposit_success")) {
                    Log.e(TAG, "user_deposit_success");
                    // Only door_num is read here; any other keys in params are ignored.
                    int doorNum = params.getInt("door_num");
                    Log.e(TAG, "doorNum:" + doorNum);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.deposit_success");
                    intent.putExtra("door_num", doorNum);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // Sends on the role string without checking it; what the role permits is decided
                // by the receiver.
                if (actionId.equals("enter_admin_settings")) {
                    String role = params.getString("role");
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.enter_admin_settings");
                    intent.putExtra("role", role);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // Reads door_num and door_config_tag, and forwards them unchanged under the same
                // extra names.
                if (actionId.equals("door_replenish")) {
                    Log.e(TAG, "door_replenish");
                    int doorNum = params.getInt("door_num");
                    Log.e(TAG, "doorNum:" + doorNum);
                    String doorConfigTag = params.getString("door_config_tag");
                    Log.e(TAG, "doorConfigTag:" + doorConfigTag);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.door_replenish");
                    intent.putExtra("door_num", doorNum);
                    intent.putExtra("door_config_tag", doorConfigTag);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // Same fields and reply as the replenish action, sent under a different broadcast
                // action string.
                if (actionId.equals("door_goods_refresh")) {
                    Log.e(TAG, "door_goods_refresh");
                    int doorNum = params.getInt("door_num");
                    Log.e(TAG, "doorNum:" + doorNum);
                    String doorConfigTag = params.getString("door_config_tag");
                    Log.e(TAG, "doorConfigTag:" + doorConfigTag);
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.door_goods_refresh");
                    intent.putExtra("door_num", doorNum);
                    intent.putExtra("door_config_tag", doorConfigTag);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                if (actionId.equals("admin_open_door_batch")) {
                    Log.e(TAG, "admin_open_door_batch");
                    // 发送消息给主程序
                    int doorStart = params.getInt("door_start");
                    // The start and end door numbers are forwarded as given, with no check that
                    // start is at most end; the receiver interprets the range.
                    int doorEnd = params.getInt("door_end");
                    Intent intent = new Intent("com.alvara.jiahe.action.admin_open_door_batch");
                    intent.putExtra("door_start", doorStart);
                    intent.putExtra("door_end", doorEnd);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // The lock field is read as a string and forwarded without interpretation.
                if (actionId.equals("machine_lock")) {
                    Log.e(TAG, "machine_lock");
                    // 发送消息给主程序
                    String lock = params.getString("lock");
                    Intent intent = new Intent("com.alvara.jiahe.action.machine_lock");
                    intent.putExtra("lock", lock);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // Reads nothing from params, so it cannot fail with a JSONException, and always
                // replies with success.
                if (actionId.equals("machine_destroy")) {
                    Log.e(TAG, "machine_destroy");
                    // 发送消息给主程序
                    Intent intent = new Intent("com.alvara.jiahe.action.machine_destroy");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // The requested version string goes into the broadcast as is; this callback
                // performs no update itself.
                if (actionId.equals("version_update")) {
                    Log.e(TAG, "version_update");
                    // 发送消息给主程序
                    String version = params.getString("version");
                    Intent intent = new Intent("com.alvara.jiahe.action.remote_version_update");
                    intent.putExtra("version", version);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    //通过JSONObject 构造action回调
                    JSONObject responseObj = new JSONObject();
                    //code == 0:success
                    responseObj.put("code", 0);
                    responseObj.put("status", "");
                    //response字段为action 的output字段, value 值为字符串
                    JSONObject responseDataObj = new JSONObject();
                    responseDataObj.put("status", "1");
                    responseObj.put("response", responseDataObj);
                    return responseObj;
                }
                // An unrecognised actionId falls through every branch to here, sends no broadcast
                // and returns null instead of a reply object.
                return null;
            } catch (JSONException e) {
                // A missing or mistyped field also gives null, after any logging done before the
                // failing read, and the exception is not logged.
                return null;
            }
        }

        // Bind and unbind notifications are only logged; no state in this class changes.
        @Override
        public void onBindDeviceCallBack(String payload) {
            Log.e(TAG, "onBindDeviceCallBack:" + payload);
        }

        @Override
        public void onUnbindDeviceCallBack(String payload) {
            Log.e(TAG, "onUnbindDeviceCallBack:" + payload);
        }
    };


    /**
     * Static and atomic, so IDs stay unique across threads and instances within the process; it
     * starts at 0 when the class loads.
     */
    private static final AtomicInteger requestID = new AtomicInteger(0);

    /**
     * Reports a "machine_heart" event of type "info" through the client made by connect(), so
     * connect() must have been called first. JSONException from building params is printed and the
     * event is not sent.
     */
    public void sendHeartMsg() {
        try {
            // 事件上报
            JSONObject params = new JSONObject();
            // The payload is a fixed message; the event name is the part the cloud identifies the
            // heartbeat by.
            params.put("msg", "hello world");
            mTxDataTemplateClient.eventSinglePost("machine_heart", "info", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
