/*
 * Bridges the machine's screens to the backend. Each request method reads the device UUID, takes
 * the current time in milliseconds and derives a sign from both with ApiService.getZeldaToken,
 * then calls the matching Api endpoint. The call runs on RxJava's io scheduler and its result
 * comes back on the Android main thread, where it is pushed into one LiveData per request kind;
 * screens read these through the getters. Most requests raise mShowDialog before the call and
 * lower it on both success and failure; the advertisement, device, version and heartbeat requests
 * never touch it. Every subscription is handed to addDisposable.
 */
package com.alvara.jiahemachine.activity;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.AdvertisementResponse;
import com.alvara.jiahemachine.bean.AppVersionResponse;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.CardAuthResponse;
import com.alvara.jiahemachine.bean.FingerAttendanceResponse;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.bean.OrderResponse;
import com.alvara.jiahemachine.bean.PwdCheckResponse;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MainViewModel extends BaseViewModel {

    /**
     * Used only as the log tag for requestDevice's failure messages.
     */
    private static String TAG = MainViewModel.class.getSimpleName();

    protected MutableLiveData<AppVersionResponse> mAppVersionLiveData = new MutableLiveData<>();

    protected MutableLiveData<OrderResponse> mOrderLiveData = new MutableLiveData<>();

    protected MutableLiveData<PwdCheckResponse> mPwdCheckLiveData = new MutableLiveData<>();

    protected MutableLiveData<OrderCardPaidResponse> mOrderCardPaidLiveData = new MutableLiveData<>();

    /**
     * Finger payment reuses the card payment response type, so both payment flows share one result
     * shape.
     */
    protected MutableLiveData<OrderCardPaidResponse> mOrderFingerPaidLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineQueryResponse> mMachineRefreshData = new MutableLiveData<>();

    protected MutableLiveData<AdvertisementResponse> mAdvertisementLiveData = new MutableLiveData<>();

    protected MutableLiveData<BaseResponseBean> mMachineHeartBeatsLiveData = new MutableLiveData<>();

    /**
     * The five QR code LiveData fields are all fed by requestQrcodeUrl, which picks one of them by
     * urlType.
     */
    protected MutableLiveData<WechatQrcodeResponse> mQrcodeBuyUrlData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeDepositUrlData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodePickupUrlData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeAdminSettingUrlData = new MutableLiveData<>();

    protected MutableLiveData<FingerAttendanceResponse> mFingerAttendanceLiveData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeSelfDoorUrlData = new MutableLiveData<>();

    /**
     * Finger authorization reuses CardAuthResponse, the same result type as card authorization.
     */
    protected MutableLiveData<CardAuthResponse> mFingerAuthLiveData = new MutableLiveData<>();

    protected MutableLiveData<CardAuthResponse> mCardAuthLiveData = new MutableLiveData<>();

    /**
     * Sends the given JSON to the QR create endpoint and routes the response by urlType. The
     * response code is not checked, so observers get whatever the server returned.
     */
    public void requestQrcodeUrl(String json, int urlType) {
        // Raised before the request starts; both callbacks below lower it again, so the dialog
        // closes whether the call succeeds or fails.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String time = String.valueOf(System.currentTimeMillis());
        // The sign is built from the same time and uuid values that go into the request, so both
        // must be passed unchanged.
        String sign = ApiService.getZeldaToken(time, uuid);

        // Delivering on the main thread is what allows the callbacks to use setValue rather than
        // postValue.
        Disposable disposable = Api.getInstance().postQrcodeCreate(time, sign, uuid, json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // Only 2, 3, 4 and 5 have their own targets. Any other value goes to the final
                    // else: urlType 1 or 7 both end in mQrcodeBuyUrlData, while 5 ends in
                    // mQrcodeSelfDoorUrlData.
                    if (urlType == 2) {
                        //存押品扫码
                        mQrcodeDepositUrlData.setValue(response);
                    } else if (urlType == 3) {
                        //取押品扫码
                        mQrcodePickupUrlData.setValue(response);
                    } else if (urlType == 4){
                        //管理员设置
                        mQrcodeAdminSettingUrlData.setValue(response);
                    }  else if (urlType == 5){
                        mQrcodeSelfDoorUrlData.setValue(response);
                    } else {
                        //线上充值
                        mQrcodeBuyUrlData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    // A network or parse failure posts a generic message, not the throwable, so
                    // its cause is lost.
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Runs in the background with no dialog. Any response is posted without a code check, and
     * failures are silently dropped, so the LiveData keeps its last value.
     */
    public void requestAdvertisement() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().queryAdvertisement(ts, sign, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mAdvertisementLiveData.setValue(response);
                }, throwable -> {});
        addDisposable(disposable);
    }

    /**
     * Checks the entered password. Only a response with code 200 reaches mPwdCheckLiveData; any
     * other code posts the server's message to mError instead.
     */
    public void requestPwdCheck(String pwd) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postDevicePwdCheck(ts, sign, uuid, pwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                    } else {
                        mPwdCheckLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Creates an order for the given door, passing null as the endpoint's last argument. The code
     * 200 gate works as in requestPwdCheck.
     */
    public void requestCreateOrder(int doorId) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postCreateOrder(ts, sign, uuid, doorId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                    } else {
                        mOrderLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Pays an order with card data. A response with code 200 goes to mOrderCardPaidLiveData.
     */
    public void requestOrderCardPaid(int orderId, String cardNo, String cardBody) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postOrderCardPaid(ts, sign, uuid, orderId, cardNo, cardBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        // Unlike the password and order paths, the whole response object is posted
                        // to mError, not just its message, so error handlers must accept a
                        // non-string value.
                        mError.setValue(response);
                    } else {
                        mOrderCardPaidLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Finger payment follows the card payment path exactly: a code 200 response goes to
     * mOrderFingerPaidLiveData, and any other response object goes to mError.
     */
    public void requestOrderFingerPaid(int orderId, String fingerId) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postOrderFingerPaid(ts, sign, uuid, orderId, fingerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response);
                    } else {
                        mOrderFingerPaidLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Background refresh of the device data. A response with a code other than 200, or a failure,
     * is only logged, so observers of mMachineRefreshData see successful results only.
     */
    public void requestDevice() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().queryDevice(ts, sign, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() != 200) {
                        Log.e(TAG, "发生错误了");
                    } else {
                        mMachineRefreshData.setValue(response);
                    }
                }, throwable -> {
                    Log.e(TAG, "发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Posts only code 200 responses. Other codes and failures are dropped without a log, so a
     * failed check simply leaves any earlier version data in place.
     */
    public void requestVersion() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().queryAppVersion(ts, sign, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 200) {
                        mAppVersionLiveData.setValue(response);
                    }
                }, throwable -> {
                });
        addDisposable(disposable);
    }

    /**
     * Posts every response, including non-200 ones, so observers must check the code. A failure
     * posts null, which lets them tell "no answer" apart from an error code.
     */
    public void requestMachineHeartBeats() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postMachineHeartBeats(ts, sign, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mMachineHeartBeatsLiveData.setValue(response);
                }, throwable -> {
                    mMachineHeartBeatsLiveData.setValue(null);
                });
        addDisposable(disposable);
    }

    /**
     * Records attendance for a staff id. The response is posted without a code check, and a
     * failure posts null instead of using mError, so observers must handle null.
     */
    public void postStaffAttendance(String staffId) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);
        Disposable disposable = Api.getInstance().postStaffAttendanceStore(ts, sign, uuid, staffId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mFingerAttendanceLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mFingerAttendanceLiveData.setValue(null);
                });
        addDisposable(disposable);
    }

    /**
     * Unlike the payment calls, the auth calls post the response whatever its code, leaving
     * success checks to the observer. Only a thrown failure goes to mError.
     */
    public void postFingerAuth(String fingerId, String deviceCode, String actionFlag) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);
        Disposable disposable = Api.getInstance().postFingerAuth(ts, sign, uuid, fingerId, deviceCode, actionFlag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mFingerAuthLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Same flow as postFingerAuth, with the card number and body in place of the finger id.
     */
    public void postCardAuth(String cardNo, String cardBody, String deviceCode, String actionFlag) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);
        Disposable disposable = Api.getInstance().postCardAuth(ts, sign, uuid, cardNo, cardBody, deviceCode, actionFlag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mCardAuthLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });
        addDisposable(disposable);
    }

    /**
     * Getters return the mutable instances themselves, so any caller could also set values into
     * them.
     */
    public MutableLiveData<AdvertisementResponse> getAdvertisementLiveData() {
        return mAdvertisementLiveData;
    }

    public MutableLiveData<AppVersionResponse> getAppVersionLiveData() {
        return mAppVersionLiveData;
    }

    public MutableLiveData<CardAuthResponse> getCardAuthLiveData() {
        return mCardAuthLiveData;
    }

    public MutableLiveData<FingerAttendanceResponse> getFingerAttendanceLiveData() {
        return mFingerAttendanceLiveData;
    }

    public MutableLiveData<CardAuthResponse> getFingerAuthLiveData() {
        return mFingerAuthLiveData;
    }

    public MutableLiveData<BaseResponseBean> getMachineHeartBeatsLiveData() {
        return mMachineHeartBeatsLiveData;
    }

    public MutableLiveData<MachineQueryResponse> getMachineRefreshData() {
        return mMachineRefreshData;
    }

    public MutableLiveData<OrderCardPaidResponse> getOrderCardPaidLiveData() {
        return mOrderCardPaidLiveData;
    }

    public MutableLiveData<OrderResponse> getOrderData() {
        return mOrderLiveData;
    }

    public MutableLiveData<OrderCardPaidResponse> getOrderFingerPaidLiveData() {
        return mOrderFingerPaidLiveData;
    }

    public MutableLiveData<PwdCheckResponse> getPwdCheckLiveData() {
        return mPwdCheckLiveData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeAdminSettingUrlData() {
        return mQrcodeAdminSettingUrlData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeBuyUrlData() {
        return mQrcodeBuyUrlData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeDepositUrlData() {
        return mQrcodeDepositUrlData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodePickupUrlData() {
        return mQrcodePickupUrlData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeSelfDoorUrlData() {
        return mQrcodeSelfDoorUrlData;
    }
}
