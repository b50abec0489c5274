/*
 * Application subclass that runs the machine's hardware loop from start-up to shutdown. At launch
 * it picks the platform by trying the Lztek SDK, seeds default server and serial-port preferences,
 * and opens the serial devices. It also starts a once-per-second ticker on the main looper and
 * asks for the watchdog two seconds later. Each tick broadcasts a clock intent, sends one queued
 * door-open command, counts down the cloud and local heartbeats, uploads the ad play log on the
 * hour and feeds the watchdog. Card-reader events go from the serial callback through myHandler,
 * which reads a sector and broadcasts the result.
 */
package com.alvara.jiahemachine;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lztek.toolkit.Lztek;
import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.common.AppFileUtil;
import com.alvara.jiahemachine.common.CrashHandler;
import com.alvara.jiahemachine.common.DownloadAPK;
import com.alvara.jiahemachine.common.FingerprintUtil;
import com.alvara.jiahemachine.common.IotCloudUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.NetWorkUtil;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.serial.DataConversion;
import com.alvara.jiahemachine.serial.SerialManager;
import com.alvara.jiahemachine.serial.command.recv.Recv05OpenDoor;
import com.alvara.jiahemachine.serial.command.recv.RecvClosedCard;
import com.alvara.jiahemachine.serial.command.recv.RecvDefaultCard;
import com.alvara.jiahemachine.serial.command.recv.RecvFindCard;
import com.alvara.jiahemachine.serial.command.recv.RecvReadCard;
import com.alvara.jiahemachine.serial.command.send.Send05OpenDoor;
import com.alvara.jiahemachine.serial.command.send.Send22ReadSectorCard;
import com.alvara.jiahemachine.serial.command.send.Send27FindCard;
import com.alvara.jiahemachine.serial.command.send.Send3AClosedCard;
import com.alvara.jiahemachine.serial.core.Callback;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    private static App mInstance;
    private Context mContext;

    private static String TAG = "App";

    // 是否开启看门狗
    private boolean isEnableWatchDog = false;

    // 硬件通信
    private boolean mTickerFlag = false;
    /**
     * Message codes for myHandler; each one marks a serial command that must be issued from the
     * main looper.
     */
    private static final int HANDLER_READ_CARD = 0x01;
    private static final int HANDLER_CLOSED_CARD = 0x02;
    private static final int HANDLER_FIND_CARD = 0x03;
    private static final int HANDLER_ENABLE_WATCH_DOG = 0x09;

    // 待开门队列
    public void addOpenDoor(OpenDoorBean openDoor) {
        if (openDoor == null) return;
        // The same bean is queued once per repeat, read from preferences with a default of 2 and a
        // floor of 1. A stored 0 or a negative value still queues one copy. Because
        // checkOpenDoorQueue takes one entry per tick, the default sends the open command twice,
        // about a second apart.
        int openDoorTimes = SharePreUtil.getInt(mContext, "sp_open_door_times", 2);
        if (openDoorTimes < 1) {
            openDoorTimes = 1;
        }
        for (int i = 0; i < openDoorTimes; i++) {
            mOpenDoorQueue.add(openDoor);
        }
    }

    /**
     * Null until setupIOT runs; the ticker and onTerminate both check for null before using it.
     */
    private IotCloudUtil mIotCloudUtil = null;

    private Handler mTickerHandler = new Handler(Looper.getMainLooper());

    /**
     * FIFO drained by the ticker on the main looper; duplicate entries are kept, which is how
     * repeated opens happen.
     */
    private List<OpenDoorBean> mOpenDoorQueue = new ArrayList<>();

    /**
     * Counted in ticks of about one second, so 30 * 4 = 120 gives a cloud heartbeat roughly every
     * two minutes.
     */
    private static int FLAG_HEART_TIME = 30 * 4; // 心跳节拍
    private int mLastHeartTime = FLAG_HEART_TIME;

    /**
     * Local heartbeat period in ticks: 300, or about five minutes.
     */
    private static int FLAG_MACHINE_HEART_TIME = 300; // 心跳节拍
    private int mLastMachineHeartTime = FLAG_MACHINE_HEART_TIME;

    /**
     * Sampled once during onCreate and never refreshed here.
     */
    public int mNetworkConnectType = -1;

    private Lztek mLztek = null;

    /**
     * Starts as "A" and becomes "B" only if the Lztek SDK loads. This choice decides the default
     * serial ports and whether auto-update is allowed.
     */
    private String platformCategory = "A"; // AB 两种类型的机器

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        mInstance = this;

        FingerprintUtil.getInstance().setup(mContext);


        // 初始化 Lztek SDK
        try {
            // The SDK classes may be absent on some devices. NoClassDefFoundError is an Error, not
            // an Exception, so it needs its own catch. If either catch runs, mLztek stays null and
            // the platform stays "A".
            mLztek = Lztek.create(mContext);
            String apiVersion = mLztek.getApiVersion();
            Log.e(TAG, "apiVersion:" + apiVersion);

            // Reached only after create and getApiVersion both return without throwing.
            platformCategory = "B";
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "SDK 初始化失败");
        } catch (Exception e) {
            Log.e(TAG, "SDK 初始化失败");
        }

        // 生成UUID
        MachineDataUtil.getInstance().setupUUID(mContext);

        // 获取网络连接状态
        mNetworkConnectType = NetWorkUtil.getConnectType(mContext);
        Log.e(TAG, "mNetworkConnectType: " + mNetworkConnectType);

        // 存储 IP/PORT
        String ip = SharePreUtil.getString(mContext, "sp_ip", "");
        // Seeds the server address only on first run or after preferences are cleared; stored
        // values are never overwritten.
        if (ip.isEmpty()) {
            SharePreUtil.putString(mContext, "sp_ip", "server.example");
            SharePreUtil.putString(mContext, "sp_port", "80");
        }

        // 存储 CARD/DOOR PORT
        String cardPort = SharePreUtil.getString(mContext, "sp_card_port", "");
        String doorPort = SharePreUtil.getString(mContext, "sp_door_port", "");
        // If either port is missing, both are rewritten, so a stored value in one can be replaced.
        // The two platforms swap ttyS1 and ttyS2 between the card reader and the door board.
        if (cardPort.isEmpty() || doorPort.isEmpty()) {
            if (platformCategory.equals("B")) {
                // B平台
                SharePreUtil.putString(mContext, "sp_card_port", "/dev/ttyS2");
                SharePreUtil.putString(mContext, "sp_door_port", "/dev/ttyS1");
            } else {
                SharePreUtil.putString(mContext, "sp_card_port", "/dev/ttyS1");
                SharePreUtil.putString(mContext, "sp_door_port", "/dev/ttyS2");
            }
        }

        // IC卡读取&开门控制
        setupLoopRunner();
        setupSerialManager();

        Toast.makeText(mContext, "正式环境,已开启看门狗", Toast.LENGTH_SHORT).show();

        /* 捕捉异常 */
        CrashHandler.getInstance().init(mContext);

        // The watchdog is enabled two seconds later through myHandler, so the first feeds come
        // from ticks that run after that message is handled.
        myHandler.sendEmptyMessageDelayed(HANDLER_ENABLE_WATCH_DOG, 2000);
    }

    @Override
    public void onTerminate() {

        // Stops the ticker and releases the IoT link and serial ports. Android does not call
        // onTerminate on production devices, so this cleanup may never run there.
        mTickerFlag = false;
        if (mIotCloudUtil != null) {
            mIotCloudUtil.disconnect();
        }
        SerialManager.get().release();

        super.onTerminate();
    }

    public void setupSerialManager() {
        // 初始化设备
        SerialManager.get().initDevice();

        // 读卡器设置
        SerialManager.get().getCardReaderWorker().setReceiveCallback((cmd) -> {
            Log.d(TAG, "接收到IC卡命令:" + cmd.getCmd());
            Log.d(TAG, cmd.toString());

            if (cmd.getCmd() == 0x00) {
                RecvDefaultCard recvDefaultCard = (RecvDefaultCard) cmd;
                String cardNum = recvDefaultCard.getCardNum();

                Message msg = new Message();
                msg.what = HANDLER_READ_CARD;
                msg.obj = cardNum;
                myHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Both methods only post a message, so the serial command is built and sent on the main looper
     * whatever thread calls them.
     */
    public void closedCard() {
        myHandler.sendEmptyMessage(HANDLER_CLOSED_CARD);
    }

    public void findCard() {
        myHandler.sendEmptyMessage(HANDLER_FIND_CARD);
    }

    /**
     * Runs on the main looper, the same thread as the ticker. Serial commands issued here and by
     * checkOpenDoorQueue are therefore sent one after another.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_ENABLE_WATCH_DOG: {

                    // With no SDK (platform A), the watchdog is never enabled, so the ticker never
                    // feeds it.
                    if (mLztek == null) return;

                    Log.i(TAG, "启动看门狗");
                    isEnableWatchDog = mLztek.watchDogEnable();
                    Log.i(TAG, "看门狗启动:" + (isEnableWatchDog ? "成功" : "失败"));

                    break;
                }
                case HANDLER_READ_CARD: {
                    try {
                        Log.i(TAG, "准备发送读卡命令");
                        // The card number from the receive callback is kept for the broadcast; the
                        // read itself is for sector 12 only.
                        String cardNo = (String) msg.obj;

                        // 扇区
                        Send22ReadSectorCard send22ReadSectorCard = new Send22ReadSectorCard(12);

                        // 命令
                        Log.i(TAG, "读卡命令:" + DataConversion.encodeHexString(send22ReadSectorCard.toBytes()));

                        // 发送
                        SerialManager.get().readCardSector(send22ReadSectorCard, new com.alvara.jiahemachine.serial.core.Callback<RecvReadCard>() {
                            @Override
                            public void onSuccess(RecvReadCard recvReadCard) {
                                Log.i(TAG, "读卡命令成功");
                                Log.i(TAG, "读卡命令成功:" + recvReadCard.toString());

                                // Listeners get the card number as "no" and the sector data as
                                // "body"; on failure nothing is broadcast.
                                Intent intent = new Intent("com.alvara.jiahe.action.card_information");
                                intent.putExtra("no", cardNo);
                                intent.putExtra("body", recvReadCard.getSectorData());
                                sendBroadcast(intent);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                Log.i(TAG, "读卡命令失败");
                            }
                        });
                    } catch (ClassCastException e) {
                        Log.e(TAG, "准备发送读卡命令");
                        Log.e(TAG, e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "准备发送读卡命令");
                        Log.e(TAG, e.getMessage());
                    }

                    break;
                }

                case HANDLER_CLOSED_CARD: {
                    try {
                        Log.i(TAG, "准备发送关闭读卡器命令");

                        // 命令
                        Send3AClosedCard send3AClosedCard = new Send3AClosedCard();
                        Log.i(TAG, "关闭读卡器命令:" + DataConversion.encodeHexString(send3AClosedCard.toBytes()));

                        // 发送
                        SerialManager.get().closedCard(send3AClosedCard, new com.alvara.jiahemachine.serial.core.Callback<RecvClosedCard>() {
                            @Override
                            public void onSuccess(RecvClosedCard recvClosedCard) {
                                Log.i(TAG, "关闭读卡器命令成功");
                                Log.i(TAG, "关闭读卡器命令成功:" + recvClosedCard.toString());
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                Log.i(TAG, "关闭读卡器命令失败");
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "关闭读卡器命令报错");
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                }

                case HANDLER_FIND_CARD: {
                    try {
                        Log.i(TAG, "准备发送寻卡命令");

                        // 命令
                        Send27FindCard send27FindCard = new Send27FindCard();
                        Log.i(TAG, "寻卡命令:" + DataConversion.encodeHexString(send27FindCard.toBytes()));

                        // 发送
                        SerialManager.get().findCard(send27FindCard, new com.alvara.jiahemachine.serial.core.Callback<RecvFindCard>() {
                            @Override
                            public void onSuccess(RecvFindCard recvFindCard) {
                                Log.i(TAG, "寻卡命令成功");
                                Log.i(TAG, "寻卡命令成功:" + recvFindCard.toString());
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                Log.i(TAG, "寻卡命令失败");
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "寻卡命令报错");
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                }

                default:
                    break;
            }

        }
    };

    public void sendAdRefreshEvent() {
        Intent intent = new Intent("com.alvara.jiahe.action.refresh_advertisement");
        sendBroadcast(intent);
    }

    /**
     * 开启IOT
     */
    public void setupIOT() {
        // Idempotent: a second call keeps the existing connection and does not reconnect.
        if (mIotCloudUtil != null) return;

        mIotCloudUtil = new IotCloudUtil(mContext);
        mIotCloudUtil.connect();
    }


    /**
     * One pass per second of uptime; work that is slow pushes later ticks back but does not pile
     * them up.
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (!mTickerFlag) return;
            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole second of uptime. With now = 12345, next = 12345 + (1000
            // - 345) = 13000. With now = 13000, next = 14000, so a tick always moves forward.
            long next = now + (1000 - now % 1000);

            // Reschedules before doing the work, so the cadence does not depend on how long the
            // steps below take.
            mTickerHandler.postAtTime(mTicker, next);

            // 系统时钟刷新
            Intent intent = new Intent("com.alvara.jiahe.action.system_loop");
            sendBroadcast(intent);

            // 开门队列
            checkOpenDoorQueue();

            // 设备心跳-云端
            if (mIotCloudUtil != null && mIotCloudUtil.isConnected()) {
                // The countdown advances only on ticks where the cloud link is connected.
                checkMachineHeart();
            }

            // 广告播放日志上传
            Calendar calendar = Calendar.getInstance();
            // Uses the wall clock, not uptime, so the upload runs on a tick whose local time reads
            // minute 0, second 0.
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // 每小时的00分00秒上传
            if (minute == 0 && second == 0) {
                uploadAdPlayLog();
            }

            // 设备心跳-本地
            checkMachineHeartBeats();

            // 喂狗
            if (mLztek != null && isEnableWatchDog) {
                // Fed on every tick, about once per second, once enabling has succeeded.
                mLztek.watchDogFeed();
            }
        }
    };

    private void setupLoopRunner() {
        mTickerFlag = true;
        mTickerHandler.post(mTicker);
    }

    private void checkMachineHeartBeats() {
        // 发送心跳事件
        if (mLastMachineHeartTime <= 0) {
            Log.d(TAG, "设备直连发送心跳事件");
            Intent intent = new Intent("com.alvara.jiahe.action.machine_heart_time");
            sendBroadcast(intent);
            mLastMachineHeartTime = FLAG_MACHINE_HEART_TIME;
        }
        mLastMachineHeartTime--;
    }

    private void checkMachineHeart() {
        // 发送心跳事件
        if (mLastHeartTime <= 0) {
            if (mIotCloudUtil.isConnected()) {
                Log.d(TAG, "发送心跳事件");
                mIotCloudUtil.sendHeartMsg();
                mLastHeartTime = FLAG_HEART_TIME;
            }
        }
        mLastHeartTime--;
    }

    // 检查开门队列
    private void checkOpenDoorQueue() {
        // Takes the oldest entry, at most one per tick, and removes it before sending, so a failed
        // send is not retried.
        if (mOpenDoorQueue.isEmpty()) return;

        OpenDoorBean openDoor = mOpenDoorQueue.get(0);
        mOpenDoorQueue.remove(0);

        Log.e(TAG, "启动开门队列任务: doorNum:" + openDoor.getDoorNumber() + ", orderId:" + openDoor.getOrderId());

        // The door command uses the bean's card address and matrix code; the door number and order
        // id are only logged.
        Send05OpenDoor send05OpenDoor = new Send05OpenDoor(openDoor.getCardAddress(), openDoor.getMatrixCode(), 0);
        Log.i(TAG, "开门队列任务命令:" + DataConversion.encodeHexString(send05OpenDoor.toBytes()));
        SerialManager.get().openDoor(send05OpenDoor, new Callback<Recv05OpenDoor>() {
            @Override
            public void onSuccess(Recv05OpenDoor recv05OpenDoor) {
                Log.e(TAG, "onSuccess");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, "onFailure");
            }
        });
    }

    // 隐藏底部导航栏
    public void hideNavigationBar() {
        if (mLztek == null) return;
        mLztek.hideNavigationBar();
    }

    // 显示底部导航栏
    public void showNavigationBar() {
        if (mLztek == null) return;
        mLztek.showNavigationBar();
    }

    // 这台设备是否可以自动更新
    public boolean getIsCanAutoUpdate() {
        // True only when the Lztek SDK loaded during onCreate.
        return platformCategory.equals("B");
    }

    public void installApk(File f) {
        if (mLztek == null) return;

        // Does nothing on platform A, where mLztek is null.
        mLztek.installApplication(f.getPath());
    }

    // 关闭看门狗
    public void closedDog() {
        if (mLztek == null) return;
        mLztek.watchDogDisable();
    }

    /**
     * 上传广告播放日志
     */
    public void uploadAdPlayLog() {
        File appFile = AppFileUtil.getAppFile();
        // Logs are expected as files named for the day in an ad_play_log folder under the app
        // directory. If the folder is missing, the method returns and nothing is uploaded.
        File folder = new File(appFile, "ad_play_log");
        if (!folder.exists() || !folder.isDirectory()) return;

        // 创建一个 SimpleDateFormat 对象，并设置格式为 "yyyy-M-d"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());

        // 使用 SimpleDateFormat 对象来格式化当前日期
        String today = sdf.format(new Date());
        File log = new File(folder, today + ".log");

        // 开始上传日志
        if (log.exists() && log.isFile()) {
            uploadSingleAdLog(log);
        }
    }

    public void uploadYesterdayAdPlayLog() {
        File appFile = AppFileUtil.getAppFile();
        File folder = new File(appFile, "ad_play_log");
        if (!folder.exists() || !folder.isDirectory()) return;

        // 创建一个 Calendar 实例
        Calendar calendar = Calendar.getInstance();

        // 将日期设置为昨天
        calendar.add(Calendar.DAY_OF_YEAR, -1);

        // 创建一个 SimpleDateFormat 对象，并设置格式为 "yyyy-M-d"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());

        // 使用 SimpleDateFormat 对象来格式化昨天的日期
        String yesterday = sdf.format(calendar.getTime());
        File log = new File(folder, yesterday + ".log");

        if (log.exists() && log.isFile()) {
            uploadSingleAdLog(log);
        }
    }

    // 上传单个广告日志
    private void uploadSingleAdLog(File file) {
        // The token is derived from this timestamp and the machine code, and the same timestamp is
        // sent with the request.
        String machineCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timestamp, machineCode);

        // 创建请求体: 文本文件
        RequestBody fileBody = RequestBody.create(MediaType.parse("text/plain"), file);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                "file", // 表单中的元素名称
                file.getName(), // 文件名
                fileBody // 请求体
        );

        // Runs on the io scheduler with no observeOn, so both callbacks run on a background
        // thread; they only log. Only a non-null response with code 200 counts as success.
        Api.getInstance().postAdvLog(timestamp, token, machineCode, filePart)
                .subscribeOn(Schedulers.io())
                .subscribe(data -> {
                    if (data != null && data.getCode() == 200) {
                        Log.i(TAG, "广告日志上传成功: " + file.getName());
                    } else {
                        Log.e(TAG, "广告日志上传失败: " + file.getName());
                    }
                }, throwable -> {
                    Log.e(TAG, "广告日志上传异常: " + file.getName() + ", " + throwable.getMessage());
                });
    }

    // 下载APK
    public void downloadAPK(Context context, String url) {
        // The dialog needs a context that can show windows, such as an Activity. It runs from 0 to
        // 100 and cannot be dismissed by the user.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle("提示");
        pd.setMessage("正在下载...");
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();

        new DownloadAPK(pd, (file) -> {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Required because mContext is the Application, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority is the package name plus ".fileprovider", so the manifest's provider
            // must declare that exact authority.
            Uri apkUri = FileProvider.getUriForFile(context, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            intent.putExtra("IMPLUS_INSTALL", "SILENT_INSTALL");

            mContext.startActivity(intent);
        }).execute(url);
    }

    // 获取设备信息
    public String getMachineConfig() {
        // Returns an empty string if building the JSON throws; preferences that are missing come
        // out as empty values.
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            String ip = SharePreUtil.getString(mContext, "sp_ip", "");
            String ip_port = SharePreUtil.getString(mContext, "sp_port", "");
            String cardPort = SharePreUtil.getString(mContext, "sp_card_port", "");
            String doorPort = SharePreUtil.getString(mContext, "sp_door_port", "");
            jsonObject.put("ip", ip);
            jsonObject.put("ip_port", ip_port);
            jsonObject.put("card_port", cardPort);
            jsonObject.put("door_port", doorPort);
            result = jsonObject.toString();
        } catch (Exception ignored) {
        }
        return result;
    }

    public static App getInstance() {
        return mInstance;
    }

    public IotCloudUtil getIotCloudUtil() {
        return mIotCloudUtil;
    }

    public String getPlatformCategory() {
        return platformCategory;
    }
}
