/*
 * Runs the device's startup checks and then leaves for the bind, lock or main screen. Every step
 * is a message on one main-looper Handler, and each check stores its result as a pending, success
 * or fail tag on its status TextView. When permissions are granted, the network and card checks
 * are queued. The card check always leads to the door check, and a working network leads to the
 * heartbeat post. A periodic "system_loop" broadcast runs activityLoopCheck, which reads the tags,
 * retries failed checks, and once network, card, door and service pass, queries the device record.
 * That record either goes to binding or starts IoT setup. A connected IoT client leads to the
 * fingerprint download, the fingerprint module check, and 1.5 s later the jump to the lock or main
 * screen. Loading flags keep the loop from sending a request twice while one is outstanding.
 */
package com.alvara.jiahemachine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.settings.DeviceBindActivity;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.bean.StaffManageBean;
import com.alvara.jiahemachine.common.ApkUtil;
import com.alvara.jiahemachine.common.FingerprintFileUtil;
import com.alvara.jiahemachine.common.FingerprintUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.ManyClickUtil;
import com.alvara.jiahemachine.common.NetWorkUtil;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;
import com.alvara.jiahemachine.serial.DataConversion;
import com.alvara.jiahemachine.serial.SerialManager;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.recv.RecvClosedCard;
import com.alvara.jiahemachine.serial.command.send.Send01Code;
import com.alvara.jiahemachine.serial.command.send.Send3AClosedCard;
import com.alvara.jiahemachine.serial.core.Callback;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity<SplashViewModel> {
    private static final String TAG = "SplashActivity";

    /**
     * Error codes that SplashViewModel posts through its error LiveData as Integers, so showError
     * can tell which request failed.
     */
    public static final int ERROR_POST_DEVICE = 998;
    public static final int ERROR_REQUEST_DEVICE = 999;

    /**
     * Values stored as the tag of each status TextView; activityLoopCheck reads them back with an
     * int cast to decide what to retry.
     */
    private static final int MODULE_STATE_PENDING = 0;
    private static final int MODULE_STATE_SUCCESS = 1;
    private static final int MODULE_STATE_FAIL = 2;

    /**
     * Message codes handled by myHandler, one per startup step.
     */
    private static final int MSG_CHECK_PERMISSION = 101;
    private static final int MSG_CHECK_PERMISSION_DENIED = 102;
    private static final int MSG_CHECK_NETWORK = 202;
    private static final int MSG_CHECK_CARD = 203;
    private static final int MSG_CHECK_LOT = 204;
    private static final int MSG_CHECK_DOOR = 205;
    private static final int MSG_CHECK_SERVICE = 206;
    private static final int MSG_CHECK_FINGER = 207;
    private static final int MSG_CHECK_FINGER_DATA = 208;
    private static final int MSG_GET_DEVICE_INFO = 201;

    private static final int MSG_DEVICE_INITIALIZE = 301;
    private static final int MSG_DEVICE_SALES = 401;


    private TextView mTvUUID, mTvAppVersion;
    private TextView mTvNetworkCheck, mTvCardCheck, mTvLotCheck, mTvDoorCheck, mTvFingerCheck, mTvServiceCheck;
    private TextView mTvEnterSetting, mTvEnterSetting2;
    private TextView mTvExit;

    /**
     * In-flight markers read by activityLoopCheck so a periodic pass does not resend a request
     * that is still outstanding.
     */
    private boolean flagPostDeviceInfoLoading = false;
    private boolean flagDeviceInfoLoading = false;
    private boolean flagCardLoading = false;
    private boolean flagDoorLoading = false;

    @Override
    protected void showError(Object msg) {
        if (msg instanceof String) {
            Log.e(TAG, String.valueOf(msg));
            Toast.makeText(mContext, String.valueOf(msg), Toast.LENGTH_SHORT).show();
        } else {
            int type = (int) msg;
            if (type == ERROR_POST_DEVICE) {
                flagPostDeviceInfoLoading = false;
                changeTextViewState(mTvServiceCheck, true);
            }

            if (type == ERROR_REQUEST_DEVICE) {
                flagPostDeviceInfoLoading = false;
                flagDeviceInfoLoading = false;
                changeTextViewState(mTvServiceCheck, true);
            }
        }
    }

    @Override
    protected int onCreate() {
        return R.layout.activity_splash;
    }


    @Override
    protected void initView() {
        mTvUUID = ((TextView) findViewById(R.id.tv_device_uuid));
        mTvAppVersion = ((TextView) findViewById(R.id.tv_app_version));
        mTvNetworkCheck = ((TextView) findViewById(R.id.tv_network_check));
        mTvCardCheck = ((TextView) findViewById(R.id.tv_card_check));
        mTvLotCheck = ((TextView) findViewById(R.id.tv_lot_check));
        mTvDoorCheck = ((TextView) findViewById(R.id.tv_door_check));
        mTvFingerCheck = ((TextView) findViewById(R.id.tv_finger_check));
        mTvServiceCheck = ((TextView) findViewById(R.id.tv_service_check));

        // Every tag starts at pending, so the (int) casts in activityLoopCheck never unbox a null
        // tag.
        mTvNetworkCheck.setTag(MODULE_STATE_PENDING);
        mTvCardCheck.setTag(MODULE_STATE_PENDING);
        mTvLotCheck.setTag(MODULE_STATE_PENDING);
        mTvDoorCheck.setTag(MODULE_STATE_PENDING);
        mTvFingerCheck.setTag(MODULE_STATE_PENDING);
        mTvServiceCheck.setTag(MODULE_STATE_PENDING);

        mTvEnterSetting = ((TextView) findViewById(R.id.tv_enter_setting));
        // Both settings entries stay hidden until activityLoopCheck sees a card or door failure.
        mTvEnterSetting.setVisibility(View.GONE);
        mTvEnterSetting2 = ((TextView) findViewById(R.id.tv_enter_setting2));
        mTvEnterSetting2.setVisibility(View.GONE);

        mTvExit = ((TextView) findViewById(R.id.tv_exit));
    }

    @Override
    protected void initData() {
        mTvUUID.setText(MachineDataUtil.getInstance().getDeviceUUID());
        mTvAppVersion.setText(ApkUtil.getVersionName(mContext));

        // 旧的服务器地址替换为新地址
        if(SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_ip", "new-host.example").equals("old-host.example")){
            SharePreUtil.putString(App.getInstance().getBaseContext(), "sp_ip", "new-host.example");
        }

        // The check chain starts here; nothing else runs until permissions are granted.
        myHandler.sendEmptyMessage(MSG_CHECK_PERMISSION);

        mViewModel.getMachineData().observe(SplashActivity.this, machineQueryResponse -> {
            Log.e(TAG, "返回成功:" + machineQueryResponse.getData().size());
            // An empty device list from the query means the device is not bound yet, so startup
            // goes to the bind screen.
            if (machineQueryResponse.getData().isEmpty()) {
                // 当前设备没有数据 判定为尚未初始化
                myHandler.sendEmptyMessage(MSG_DEVICE_INITIALIZE);
            } else {
                // Only the first record is kept; the LOT step then checks for an IoT credential
                // and starts IoT setup.
                MachineDataUtil.getInstance().setMachineBean(mContext, machineQueryResponse.getData().get(0));
                myHandler.sendEmptyMessage(MSG_CHECK_LOT);
            }
        });

        mViewModel.getDeviceInfoLiveData().observe(SplashActivity.this, deviceInfoResponse -> {
            // A successful heartbeat post marks the service check passed, and on its next pass
            // activityLoopCheck sends the device query.
            changeTextViewState(mTvServiceCheck, false);
        });

        mViewModel.getStaffManageResponseLiveData().observe(SplashActivity.this, staffManageResponse -> {

            // Null means the staff fetch failed or returned a non-200 code; the fingerprint module
            // is still checked, so startup goes on without new data.
            if (staffManageResponse == null) {
                myHandler.sendEmptyMessage(MSG_CHECK_FINGER);
                return;
            }

            List<FingerDBInfo> list = new ArrayList<>();

            for (StaffManageBean staffManageBean : staffManageResponse.getData()) {
                FingerDBInfo info = new FingerDBInfo();
                info.setId(staffManageBean.getId());
                // Each template arrives as Base64 text without line breaks and is decoded to raw
                // bytes before it is saved.
                info.setData(Base64.decode(staffManageBean.getFingerprint_code(), Base64.NO_WRAP));
                list.add(info);
            }
            // The templates are written to file and loaded into the module before MSG_CHECK_FINGER
            // runs the module init check.
            FingerprintFileUtil.saveFile(list);
            FingerprintUtil.getInstance().loadFingerprintData();
            myHandler.sendEmptyMessage(MSG_CHECK_FINGER);
        });

        mTvExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is counted and every event is consumed; the exit action is
                // handed to ManyClickUtil.click, which decides when it runs.
                if (motionEvent.getAction() ==MotionEvent.ACTION_DOWN) {
                    ManyClickUtil.click(() -> {
                        App.getInstance().closedDog();
                        finish();
                        System.exit(0);
                    });
                }
                return true;
            }
        });

        mTvEnterSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The is_from_splash extra tells SettingsActivity that it was opened from this
                // screen.
                Intent intent = new Intent(mContext, SettingsActivity.class);
                intent.putExtra("is_from_splash", true);
                startActivity(intent);
                finish();
            }
        });

        mTvEnterSetting2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重置状态
                // 按钮、网络的状态重置
                // 设备请求的重置
                mTvNetworkCheck.setTag(MODULE_STATE_SUCCESS);
                // The network, card, door and service tags are forced to success without running
                // those checks, so the loop gate later passes. The device query is then sent at
                // once; the LOT tag is left as it is.
                mTvCardCheck.setTag(MODULE_STATE_SUCCESS);
                mTvDoorCheck.setTag(MODULE_STATE_SUCCESS);
                mTvServiceCheck.setTag(MODULE_STATE_SUCCESS);

                myHandler.sendEmptyMessage(MSG_GET_DEVICE_INFO);
            }
        });
    }

    /**
     * Bound to the main looper, so every step, callback effect and flag change happens on the UI
     * thread. Each if block matches a single code, so only one branch runs per message.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_CHECK_PERMISSION) {
                checkPermission();
            }

            if (msg.what == MSG_CHECK_PERMISSION_DENIED) {
                // The dialog's only button queues the permission check again, so a denial keeps
                // looping until permissions are granted.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle("提示");
                builder.setMessage("为了保证APP正常运行,请允许程序获取相关权限");
                builder.setNegativeButton("重新获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        myHandler.sendEmptyMessage(MSG_CHECK_PERMISSION);
                    }
                });
                builder.create().show();
            }

            if (msg.what == MSG_CHECK_NETWORK) {
                // When the network is available its check passes, and the heartbeat is posted if
                // none has been started.
                if(NetWorkUtil.checkEnable(mContext)){
                    changeTextViewState(mTvNetworkCheck, false);

                    // This flag is set when the heartbeat post starts and cleared only when it
                    // fails, so a post under way or passed is not sent again from here.
                    if(!flagPostDeviceInfoLoading) {
                        // 如果心跳没有请求
                        myHandler.sendEmptyMessage(MSG_CHECK_SERVICE);
                    }
                } else {
                    changeTextViewState(mTvNetworkCheck, true);
                }
            }

            if (msg.what == MSG_CHECK_CARD) {
                try {
                    // The flag is set before sending so the loop will not queue another card
                    // check. Success, failure and a thrown exception all clear it and go on to the
                    // door check, so the door is always tried after the card.
                    flagCardLoading = true;
                    Send3AClosedCard closedCard = new Send3AClosedCard();

                    SerialManager.get().closedCard(closedCard, new com.alvara.jiahemachine.serial.core.Callback<RecvClosedCard>() {
                        @Override
                        public void onSuccess(RecvClosedCard response) {
                            flagCardLoading = false;
                            changeTextViewState(mTvCardCheck, false);
                            myHandler.sendEmptyMessage(MSG_CHECK_DOOR);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            flagCardLoading = false;
                            changeTextViewState(mTvCardCheck, true);
                            myHandler.sendEmptyMessage(MSG_CHECK_DOOR);
                        }
                    });
                } catch (Exception e) {
                    flagCardLoading = false;
                    changeTextViewState(mTvCardCheck, true);
                    myHandler.sendEmptyMessage(MSG_CHECK_DOOR);
                }
            }

            if (msg.what == MSG_CHECK_LOT) {
                // An empty IoT key fails the LOT check with a toast. Otherwise IoT setup starts,
                // and the loop later sets the LOT tag from the client's connection state.
                if("".equals(MachineDataUtil.getInstance().getDevicePsk())){
                    changeTextViewState(mTvLotCheck, true);
                    Toast.makeText(SplashActivity.this, "物联网证书不存在", Toast.LENGTH_SHORT).show();
                } else {
                    App.getInstance().setupIOT();
                }
            }

            if (msg.what == MSG_CHECK_DOOR) {
                // The door check is skipped once it has passed, for example after the second
                // settings entry forced it to success.
                if ((int) mTvDoorCheck.getTag() == MODULE_STATE_SUCCESS) {
                    return;
                }

                try {
                    flagDoorLoading = true;
                    Send01Code send01Code = new Send01Code();

                    // The outgoing door frame is logged as hex.
                    Log.i(TAG, "Send01Code:" + DataConversion.encodeHexString(send01Code.toBytes()));

                    SerialManager.get().codeDoor(send01Code, new com.alvara.jiahemachine.serial.core.Callback<Recv01Code>() {
                        @Override
                        public void onSuccess(Recv01Code response) {
                            flagDoorLoading = false;
                            changeTextViewState(mTvDoorCheck, false);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            flagDoorLoading = false;
                            changeTextViewState(mTvDoorCheck, true);
                        }
                    });
                } catch (Exception e) {
                    flagDoorLoading = false;
                    changeTextViewState(mTvDoorCheck, true);
                }
            }

            if (msg.what == MSG_CHECK_SERVICE) {
                // Set before posting and cleared only by showError, so this heartbeat is not
                // queued again from the network or loop paths unless it failed.
                flagPostDeviceInfoLoading = true;
                String platformCategory = App.getInstance().getPlatformCategory();
                String versionCode = String.valueOf(ApkUtil.getVersionCode(mContext));
                String versionName = ApkUtil.getVersionName(mContext);
                String machineConfig = App.getInstance().getMachineConfig();

                mViewModel.postDeviceInfo(platformCategory, versionCode, versionName, machineConfig);
            }

            if (msg.what == MSG_CHECK_FINGER_DATA) {
                mViewModel.queryStaffManageList();
            }

            if (msg.what == MSG_CHECK_FINGER) {
                try {
                    // fpmInit returning false marks the check failed, and so does an exception.
                    boolean fingerReady = FingerprintUtil.getInstance().fpmInit();
                    String checkState = (fingerReady ? "成功" : "失败");
                    Log.e(TAG, "指纹模块检查:" + checkState);
                    changeTextViewState(mTvFingerCheck, !fingerReady);
                } catch (Exception e) {
                    Log.e(TAG, "指纹模块检查: 模块初始化失败");
                    changeTextViewState(mTvFingerCheck, true);
                }

                // Whatever the module result, startup moves on 1500 ms later, so a failed
                // fingerprint module does not block it.
                myHandler.sendEmptyMessageDelayed(MSG_DEVICE_SALES, 1500);
            }

            if (msg.what == MSG_GET_DEVICE_INFO) {
                // From here the loop only watches the IoT state, until an ERROR_REQUEST_DEVICE
                // clears this flag.
                flagDeviceInfoLoading = true;
                Log.i(TAG, "设备UUID:" + MachineDataUtil.getInstance().getDeviceUUID());
                mViewModel.requestDevice();
            }

            if (msg.what == MSG_DEVICE_INITIALIZE) {
                // 判定设备没有初始化 跳转到设备绑定页面
                Intent intent = new Intent(mContext, DeviceBindActivity.class);
                startActivity(intent);
                finish();
            }

            if (msg.what == MSG_DEVICE_SALES) {
                // A locked device goes to LockActivity. Otherwise the previous day's ad play log
                // is uploaded before MainActivity opens.
                if (MachineDataUtil.getInstance().getIsLock()) {
                    Intent intent = new Intent(mContext, LockActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    App.getInstance().uploadYesterdayAdPlayLog();
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Requests storage read/write and phone state. A grant queues the network check and then the
     * card check; a denial shows the retry dialog.
     */
    private void checkPermission() {
        AndPermission.with(SplashActivity.this)
                .runtime()
                .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")
                .onGranted(permissions -> {
                    myHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    myHandler.sendEmptyMessage(MSG_CHECK_CARD);
                })
                .onDenied(data -> {
                    myHandler.sendEmptyMessage(MSG_CHECK_PERMISSION_DENIED);
                })
                .start();
    }


    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // No extra broadcast actions are declared here.
        return null;
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        // The "system_loop" broadcast drives the periodic re-check of every module.
        if (intent.getAction().equals("com.alvara.jiahe.action.system_loop")) {
            activityLoopCheck();
        }
    }

    private void activityLoopCheck() {
        // The tags are read once at the start. Later branches use these snapshots, except the gate
        // below, which reads the network tag again because this same pass may have just set it to
        // success.
        int networkState = (int) mTvNetworkCheck.getTag();
        int cardState = (int) mTvCardCheck.getTag();
        int doorState = (int) mTvDoorCheck.getTag();
        int lotState = (int) mTvLotCheck.getTag();
        int serviceState = (int) mTvServiceCheck.getTag();

        if (networkState == MODULE_STATE_FAIL) {
            // 网络不可用 需要网络检查
            if (NetWorkUtil.checkEnable(mContext)) {
                changeTextViewState(mTvNetworkCheck, false);

                // 如果心跳没有请求
                if (!flagPostDeviceInfoLoading) {
                    myHandler.sendEmptyMessage(MSG_CHECK_SERVICE);
                }
            } else {
                changeTextViewState(mTvNetworkCheck, true);
            }
        }

        // A failed heartbeat post or device query fails the service check; the post is sent
        // again, and once it passes the device query follows below.
        if (networkState == MODULE_STATE_SUCCESS && serviceState == MODULE_STATE_FAIL
                && !flagPostDeviceInfoLoading) {
            myHandler.sendEmptyMessage(MSG_CHECK_SERVICE);
        }

        // A failed card check is retried on every pass until it succeeds, unless a card request is
        // still outstanding.
        if (cardState == MODULE_STATE_FAIL && !flagCardLoading) {
            // 读卡失败 检查读卡
            myHandler.sendEmptyMessage(MSG_CHECK_CARD);
        }

        // The door is retried only after the card has passed, which matches the order the handler
        // chains them in.
        if (cardState == MODULE_STATE_SUCCESS
                && doorState == MODULE_STATE_FAIL
                && !flagDoorLoading) {
            // 读卡成功但是开门失败 检查开门
            myHandler.sendEmptyMessage(MSG_CHECK_DOOR);
        }

        // Example: the network was failed at the start of this pass and recovered in the branch
        // above, so the fresh read sees success. If card, door and service had already passed, the
        // device query is sent in this same pass.
        if ((int) mTvNetworkCheck.getTag() == MODULE_STATE_SUCCESS
                && cardState == MODULE_STATE_SUCCESS
                && doorState == MODULE_STATE_SUCCESS
                && serviceState == MODULE_STATE_SUCCESS) {
            // 网络、读卡、开门、心跳接口都正常时
            // 才可以检查 物联网连接
            if (!flagDeviceInfoLoading) {
                // 未第一次请求设备UUID
                myHandler.sendEmptyMessage(MSG_GET_DEVICE_INFO);
            } else if (App.getInstance().getIotCloudUtil() != null) {
                // 绑定设备后 才可以配置Iot 需要先判断iot是否为空
                // 否则 会出现NPE异常
                if(lotState == MODULE_STATE_PENDING || lotState == MODULE_STATE_FAIL) {
                    // Iot云平台处于刚刚连接或断开状态

                    // Iot云平台连接状态检查
                    if (App.getInstance().getIotCloudUtil().isConnected()) {
                        changeTextViewState(mTvLotCheck,false);
                        myHandler.sendEmptyMessage(MSG_CHECK_FINGER_DATA);
                    } else {
                        // 如果没有连接 手动设置为失败
                        changeTextViewState(mTvLotCheck, true);
                    }
                }
            }
        }

        // The settings entries are shown only while the card or door check is failed, and hidden
        // again as soon as both recover.
        if (cardState == MODULE_STATE_FAIL || doorState == MODULE_STATE_FAIL) {
            // 读卡或开门失败的情况下才可显示 跳转到 设置界面的按钮
            mTvEnterSetting.setVisibility(View.VISIBLE);
            mTvEnterSetting2.setVisibility(View.VISIBLE);
        } else {
            mTvEnterSetting.setVisibility(View.GONE);
            mTvEnterSetting2.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text, an ARGB red or green colour and the state tag together, so the screen and
     * activityLoopCheck always agree.
     */
    private void changeTextViewState(TextView textView, boolean fail) {
        textView.setText(fail ? "失败" : "成功");
        textView.setTextColor(fail ? 0xFFFF0000 : 0xFF00FF00);
        textView.setTag(fail ? MODULE_STATE_FAIL : MODULE_STATE_SUCCESS);
    }
}
