/*
 * Drives an FPM fingerprint sensor to capture images, enroll templates and search new presses
 * against a local template store. Records loaded through FingerprintFileUtil are kept in three
 * parallel forms: fpListDB holds the records, fpList their ids, and pMbn packs each record's
 * 512-byte data at offset index*512, so an index returned by featureSearch maps back to fpListDB.
 * setup must run first to build the main-thread Handler and the FPM. The sensor must then connect
 * through fpmInit, which the plug-in message triggers, before any capture, because fpmInit fills
 * in the image size. Each capture method starts its own polling thread, which reports through
 * Handler messages to whichever callback was passed last.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fm.bio.FPM;
import com.alvara.jiahemachine.bean.FingerDBInfo;

import java.util.ArrayList;
import java.util.List;

public class FingerprintUtil {
    private static String TAG = "FingerprintUtil";
    //消息
    private static int MSG_HANDLE_REGISTER_MESSAGE = 999;
    /**
     * Message codes for results posted by the capture threads; the handler tests them separately
     * from FPM.FPM_MSG.
     */
    private static int MSG_HANDLE_REGISTER_IMAGE = 998;
    private static int MSG_HANDLE_REGISTER_SUCCESS = 997;

    //单例实体类
    private static FingerprintUtil mInstance;

    //每条指纹数据占512字节
    private byte[] pMbn = new byte[1536000];

    /**
     * Null until setup creates it; fpmInit throws and fpmDeInit does nothing while it is null.
     */
    private FPM mFPM = null;

    private Context mContext;

    private Handler mFingerHandler;

    /**
     * One-element arrays let getImageSize write the width and height back. They stay 0 until
     * fpmInit succeeds, so a capture thread started earlier gets a zero-length fpRaw.
     */
    private int[] imageWidth = new int[1];
    private int[] imageHeight = new int[1];

    /**
     * Tracks the plug-in state so repeated FPM_IN or FPM_OUT messages don't run init or deInit
     * twice.
     */
    private boolean isFPMConnect = false;

    //回调监听
    private FingerprintUtilCallback mFingerprintUtilCallback = null;

    //已保存的指纹id合集
    private List<Integer> fpList = new ArrayList<>();

    //从本地文件中读取到的指纹数据合集
    private List<FingerDBInfo> fpListDB = new ArrayList<>();

    //获取实例
    public static FingerprintUtil getInstance() {
        // Creates the shared instance on first use; the public constructor still allows separate
        // instances, each with its own loaded copy.
        if (mInstance == null) {
            mInstance = new FingerprintUtil();
        }
        return mInstance;
    }

    public FingerprintUtil() {
        // The local store is read here, so records are available before setup is ever called.
        loadFingerprintData();
    }

    /**
     * 从本地文件中重新加载指纹数据（启动时、下载保存指纹列表后）
     */
    public void loadFingerprintData() {
        // Both lists are cleared so a reload doesn't duplicate entries. pMbn is only overwritten
        // slot by slot, and search passes fpList.size() as the count.
        fpList.clear();
        fpListDB.clear();

        //从本地文件中读取到数据
        List<FingerDBInfo> arrList = FingerprintFileUtil.loadFile();

        for (FingerDBInfo f : arrList) {
            //将读取到的指纹ID合集加载到列表
            fpList.add(f.getId());
            //将读取到的指纹数据加载到列表
            fpListDB.add(f);
        }

        Log.e(TAG, "加载本地缓存的指纹信息");
        Log.e(TAG, "fpListDB:" + fpListDB.size());

        //将指纹合集的数组数据合并起来
        if (!fpListDB.isEmpty()) {
            for (int i = 0; i < fpListDB.size(); i++) {
                // Record i fills bytes i*512 through i*512+511; e.g. the third record (i = 2)
                // fills 1024..1535. The 1536000-byte buffer holds 3000 slots, and each record's
                // data must be at least 512 bytes.
                System.arraycopy(fpListDB.get(i).getData(), 0, pMbn, i * 512, 512);
            }
        }
    }

    /**
     * 指纹模块初始化
     */
    public void setup(Context context) {
        // Calling setup again replaces both the handler and the FPM.
        mContext = context;
        //消息处理
        mFingerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                //连接状态变化消息
                if (msg.what == FPM.FPM_MSG) {
                    switch (msg.arg1) {
                        case FPM.FPM_PERMISSION://授权消息
                            Log.e(TAG, "指纹模块,授权消息");
                            break;
                        case FPM.FPM_IN://插入消息
                            Log.e(TAG, "指纹模块,插入消息");
                            if (!isFPMConnect) {
                                // A failed init is swallowed here; isFPMConnect stays false, so
                                // the next FPM_IN tries again.
                                try {
                                    //指纹模块进行初始化
                                    fpmInit();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case FPM.FPM_OUT://拔出消息
                            Log.e(TAG, "指纹模块,拔出消息");
                            if (isFPMConnect) {
                                //指纹模块断开
                                fpmDeInit();
                            }
                            break;
                        default:
                            break;
                    }
                }

                //指纹录入过程，输出消息
                if (msg.what == MSG_HANDLE_REGISTER_MESSAGE) {
                    // For this code msg.obj is a String; valueOf turns a null obj into "null".
                    String Msg = String.valueOf(msg.obj);
                    if (mFingerprintUtilCallback != null) {
                        mFingerprintUtilCallback.receiveMessage(Msg);
                    }
                }
                //指纹录入过程，输出指纹灰度图
                if (msg.what == MSG_HANDLE_REGISTER_IMAGE) {
                    Bitmap img = (Bitmap) msg.obj;
                    if (mFingerprintUtilCallback != null) {
                        mFingerprintUtilCallback.receiveBitmap(img);
                    }
                }
                //指纹录入过程，录入成功
                if (msg.what == MSG_HANDLE_REGISTER_SUCCESS) {
                    if (mFingerprintUtilCallback != null) {
                        FingerDBInfo fingerDBInfo = null;
                        // A null obj means a search found no match, and the callback receives
                        // null.
                        if (msg.obj != null) {
                            fingerDBInfo = (FingerDBInfo) msg.obj;
                        }
                        mFingerprintUtilCallback.receiveSuccess(fingerDBInfo);
                    }
                }
            }
        };
        //指纹模块进行初始化
        try {
            // If construction throws, mFPM stays null and fpmInit keeps throwing until setup
            // succeeds.
            mFPM = new FPM(mContext, mFingerHandler);
        } catch (Exception e) {
            mFPM = null;
        }
    }

    /**
     * 指纹模块进行初始化
     */
    public boolean fpmInit() throws Exception {
        if (mFPM == null) {
            throw new Exception("指纹模块没有初始化");
        }
        // A negative result from init means the sensor could not be opened.
        if (mFPM.init() < 0) {
            isFPMConnect = false;
            return false;
        } else {

            // The image size must be read here, because every capture thread sizes its raw buffer
            // from it.
            mFPM.getImageSize(imageWidth, imageHeight);

            Log.e(TAG, "指纹模块版本号:" + mFPM.getDevVersion());
            Log.e(TAG, "指纹SDK版本号:" + mFPM.getSdkVersion());

            isFPMConnect = true;
            return true;
        }
    }

    public void fpmDeInit() {
        if (mFPM == null) {
            return;
        }
        mFPM.deInit();
        isFPMConnect = false;
    }

    /**
     * 指纹图像录入
     */
    public void imageFingerprinter(FingerprintUtilCallback callback) {
        // All three capture methods share this field, so starting another capture sends later
        // messages, even those of a thread still running, to the newer callback.
        this.mFingerprintUtilCallback = callback;
        new Thread() {
            int iRet = 0;
            int[] isPressed = new int[1];
            // Start of the 15-second limit checked in the loop; with 200 ms sleeps that allows
            // about 75 polls.
            long st = System.currentTimeMillis();
            // The buffer is sized once, when the thread object is created, from the values fpmInit
            // read.
            byte[] fpRaw = new byte[imageWidth[0] * imageHeight[0]];
            int i = 0;
            Message msg;

            @Override
            public void run() {
                super.run();

                // Each pass polls the sensor; a nonzero detectFinger result ends the loop with a
                // failure message.
                while ((!Thread.interrupted()) && ((System.currentTimeMillis() - st) < (15 * 1000))) {
                    try {
                        iRet = mFPM.detectFinger(isPressed);
                        if (iRet != 0) {
                            msg = new Message();
                            msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                            msg.obj = "指纹信息获取失败";
                            mFingerHandler.sendMessage(msg);
                            break;
                        }
                        if (isPressed[0] == 1) {
                            iRet = mFPM.getImageRawData(fpRaw);
                            if (iRet == 0) {
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_IMAGE;
                                msg.obj = mFPM.imageDataToBmp(fpRaw, imageWidth[0], imageHeight[0]);
                                mFingerHandler.sendMessage(msg);
                            }
                            // This is sent whether or not the image was read, so a successful
                            // capture also reports "GetImageRawData:0".
                            msg = new Message();
                            msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                            msg.obj = "GetImageRawData:" + iRet;
                            mFingerHandler.sendMessage(msg);
                            break;
                        }
                        i++;
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The timeout message is sent only when time ran out with no press and no error; a
                // failed detect or a captured press skips it.
                if ((isPressed[0] == 0) && (iRet == 0)) {
                    msg = new Message();
                    msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                    msg.obj = "录入超时";
                    mFingerHandler.sendMessage(msg);
                }
            }
        }.start();

    }

    /**
     * 指纹库搜索
     */
    public void searchFingerprinter(FingerprintUtilCallback callback) {
        this.mFingerprintUtilCallback = callback;
        new Thread() {
            int iRet = 0;
            int[] isPressed = new int[1];
            long st = System.currentTimeMillis();
            byte[] fpRaw = new byte[imageWidth[0] * imageHeight[0]];
            // Holds the 512-byte feature of the single press, matching the slot size in pMbn.
            byte[] fpTz = new byte[512];
            int i = 0;
            int index = 0;
            Message msg;
            boolean isNeedUp = false;
            String Msg = "";
            int score = 0;

            @Override
            public void run() {
                super.run();
                while ((!Thread.interrupted()) && ((System.currentTimeMillis() - st) < (15 * 1000))) {
                    try {
                        iRet = mFPM.detectFinger(isPressed);
                        if (iRet != 0) {
                            msg = new Message();
                            msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                            msg.obj = "指纹信息获取失败";
                            mFingerHandler.sendMessage(msg);
                            break;
                        }
                        if (isPressed[0] == 1) {
                            iRet = mFPM.getImageRawData(fpRaw);
                            if (iRet == 0) {
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_IMAGE;
                                msg.obj = mFPM.imageDataToBmp(fpRaw, imageWidth[0], imageHeight[0]);

                                mFingerHandler.sendMessage(msg);

                            } else {
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                msg.obj = "GetImageRawData:" + iRet;
                                mFingerHandler.sendMessage(msg);
                                // A failed image read ends the search before feature extraction.
                                break;
                            }

                            iRet = mFPM.featureExtract(fpTz);
                            if (iRet != 0) {
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                msg.obj = "Extract:" + iRet;
                                mFingerHandler.sendMessage(msg);
                                break;
                            }

                            // The feature is compared with the first fpList.size() packed
                            // templates. A non-negative result is a slot index; e.g. 2 means bytes
                            // 1024..1535, which came from fpListDB.get(2).
                            iRet = mFPM.featureSearch(fpTz, pMbn, fpList.size());
                            if (iRet >= 0) {

                                //储存搜索到的指纹数据
                                FingerDBInfo fingerDBInfo = fpListDB.get(iRet);
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_SUCCESS;
                                msg.obj = fingerDBInfo;
                                mFingerHandler.sendMessage(msg);

                            } else {
                                // A miss is still posted as a success message with a null record,
                                // so callers tell "no match" apart by the null.
                                msg = new Message();
                                msg.what = MSG_HANDLE_REGISTER_SUCCESS;
                                msg.obj = null;
                                mFingerHandler.sendMessage(msg);
                            }

                            // One press ends the search, matched or not.
                            break;
                        }
                        i++;
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if ((isPressed[0] == 0) && (iRet == 0)) {
                    msg = new Message();
                    msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                    msg.obj = "录入超时";
                    mFingerHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 指纹录入
     */
    public void registerFingerprinter(FingerprintUtilCallback callback, int id, boolean inCreate) {

        this.mFingerprintUtilCallback = callback;
        new Thread() {
            int iRet = 0;
            int[] isPressed = new int[1];
            long st = System.currentTimeMillis();
            byte[] fpRaw = new byte[imageWidth[0] * imageHeight[0]];
            // Three feature buffers, one per press, filled in order through index.
            byte[][] fpTzs = new byte[3][512];
            byte[] fpMb = new byte[512];
            int i = 0;
            int index = 0;
            Message msg;
            // Set after each captured press so the next press counts only after the finger is
            // lifted. E.g. after press 1, readings of 1 keep sending the lift prompt, and the
            // first 0 clears the flag.
            boolean isNeedUp = false;
            boolean isReg = false;

            @Override
            public void run() {
                super.run();
                while ((!Thread.interrupted()) && ((System.currentTimeMillis() - st) < (15 * 1000))) {
                    try {
                        iRet = mFPM.detectFinger(isPressed);

                        if (iRet == 0) {
                            if (isNeedUp) {
                                if (isPressed[0] == 1) {

                                    msg = new Message();
                                    msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                    msg.obj = "请抬起手指并放置（到传感器上）";
                                    mFingerHandler.sendMessage(msg);

                                } else {
                                    isNeedUp = false;
                                }
                            } else {
                                if (isPressed[0] == 1) {

                                    iRet = mFPM.getImageRawData(fpRaw);
                                    Log.e(TAG, "获取指纹图像:" + iRet);

                                    if (iRet != 0) {

                                        msg = new Message();
                                        msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                        msg.obj = "GetImageRawData:" + iRet;
                                        mFingerHandler.sendMessage(msg);

                                        break;
                                    }
                                    msg = new Message();
                                    msg.what = MSG_HANDLE_REGISTER_IMAGE;
                                    msg.obj = mFPM.imageDataToBmp(fpRaw, imageWidth[0], imageHeight[0]);
                                    mFingerHandler.sendMessage(msg);

                                    // The feature goes into the slot for this press; index counts
                                    // successful presses from 0 to 2.
                                    iRet = mFPM.featureExtract(fpTzs[index]);
                                    Log.e(TAG, "获取指纹特征:" + iRet);

                                    if (iRet != 0) {

                                        msg = new Message();
                                        msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                        msg.obj = "Extract:" + iRet;
                                        mFingerHandler.sendMessage(msg);

                                        break;
                                    }

                                    index++;
                                    isNeedUp = true;

                                    if (index == 3) {
                                        // The three features are merged into one 512-byte template
                                        // in fpMb.
                                        iRet = mFPM.featureEnroll(fpTzs[0],
                                                fpTzs[1], fpTzs[2], fpMb);
                                        if (iRet != 0) {

                                            msg = new Message();
                                            msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                                            msg.obj = "Enroll:" + iRet;
                                            mFingerHandler.sendMessage(msg);

                                            break;
                                        } else {

                                            /**
                                             * 是否录入新指纹
                                             * inCreate- true   录入新指纹
                                             *         - false  更新旧指纹
                                             */
                                            // id - 当前用户ID
                                            // fpMb  - 当前用户的指纹 - byte[512]

                                            FingerDBInfo fingerDBInfo = null;

                                            // In update mode the first record with a matching id
                                            // gets the new data, and both setData calls target the
                                            // same object. The for loop's i shadows the thread's
                                            // poll counter.
                                            if (!inCreate){
                                                //查找到指定ID用户的指纹并更新
                                                for (int i = 0; i < fpListDB.size(); i++) {
                                                    if (fpListDB.get(i).getId() == id) {
                                                        fingerDBInfo = fpListDB.get(i);
                                                        //替换掉相同ID用户的指纹
                                                        fingerDBInfo.setData(fpMb);
                                                        fpListDB.get(i).setData(fpMb);
                                                        break;
                                                    }
                                                }
                                            }
                                            // 未找到的ID也按新指纹录入
                                            if (fingerDBInfo == null) {
                                                //创建新ID用户指纹
                                                fingerDBInfo = new FingerDBInfo();
                                                // A new record is appended to both lists so their
                                                // positions stay aligned with the packed slots.
                                                fingerDBInfo.setId(id);
                                                fingerDBInfo.setData(fpMb);
                                                fpListDB.add(fingerDBInfo);
                                                fpList.add(id);
                                            }

                                            //将指纹合集的数组数据合并起来
                                            for (int i = 0; i < fpListDB.size(); i++) {
                                                // Every record is repacked so the new or updated
                                                // template is in pMbn before the next search; an
                                                // appended record lands in slot fpListDB.size() - 1.
                                                System.arraycopy(fpListDB.get(i).getData(), 0, pMbn, i * 512, 512);
                                            }

                                            //保存到本地文件中去
                                            FingerprintFileUtil.saveFile(fpListDB);

                                            isReg = true;
                                            msg = new Message();
                                            msg.what = MSG_HANDLE_REGISTER_SUCCESS;
                                            msg.obj = fingerDBInfo;
                                            // The stored record is reported, then the loop ends.
                                            mFingerHandler.sendMessage(msg);

                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A detect failure ends enrollment, and any features gathered so far
                            // are dropped.
                            msg = new Message();
                            msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                            msg.obj = "指纹信息获取失败";
                            mFingerHandler.sendMessage(msg);

                            break;
                        }
                        i++;
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A timeout is reported only if no finger is on the sensor at the end; if time
                // runs out while waiting for a lift, nothing is sent.
                if ((isPressed[0] == 0) && (iRet == 0)) {
                    msg = new Message();
                    msg.what = MSG_HANDLE_REGISTER_MESSAGE;
                    msg.obj = "录入超时";
                    mFingerHandler.sendMessage(msg);
                }
            }
        }.start();

    }

    //操作接口回调
    public interface FingerprintUtilCallback {
        /**
         * Progress text, including failure codes such as "Extract:" followed by the FPM result.
         */
        void receiveMessage(String message);

        /**
         * Grey image of the latest press.
         */
        void receiveBitmap(Bitmap bitmap);

        /**
         * The matched or enrolled record; null when a search finds no match.
         */
        void receiveSuccess(FingerDBInfo fingerDBInfo);
    }

}
