/*
 * Runs the network calls of the self-service door screens. It loads advertisements, the door list
 * and partner staff, changes a door's type or status, runs door actions on one door or on several,
 * fetches a staff member's things, authenticates by card or fingerprint and requests a QR code
 * URL. Each request builds a token from the current millisecond timestamp and the device UUID,
 * runs on the IO scheduler and delivers its callbacks on the Android main thread. Each call stores
 * its result in its own LiveData. Failures go to the inherited mError, and every call except
 * requestAdvertisement sets and then clears the shared mShowDialog flag.
 */
package com.alvara.jiahemachine.activity;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.AdvertisementResponse;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.CardAuthResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfActionBeanResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfStaffThingsResponse;
import com.alvara.jiahemachine.bean.PartnerStaffResponse;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SelfDoorViewModel extends BaseViewModel {

    private static String TAG = SelfDoorViewModel.class.getSimpleName();

    /**
     * This is filled only on success. Because requestAdvertisement swallows errors, a failed load
     * leaves the previous advertisement value in place.
     */
    protected MutableLiveData<AdvertisementResponse> mAdvertisementLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfResponse> mDoorSelfLiveData = new MutableLiveData<>();

    protected MutableLiveData<PartnerStaffResponse> mPartnerStaffLiveData = new MutableLiveData<>();

    /**
     * The type update and the status change both reply with BaseResponseBean but are kept in two
     * LiveData objects, so an observer can tell which of the two operations completed.
     */
    protected MutableLiveData<BaseResponseBean> mUpdateDoorSelfTypeLiveData = new MutableLiveData<>();

    protected MutableLiveData<BaseResponseBean> mChangeDoorSelfStatusLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfActionBeanResponse> mActionDoorSelfLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfStaffThingsResponse> mStaffThingsLiveData = new MutableLiveData<>();

    /**
     * This has the same type as mDoorSelfLiveData but is filled only by postDoorSelfActionBatch.
     */
    protected MutableLiveData<MachineDoorSelfResponse> mActionBatchDoorSelfLiveData = new MutableLiveData<>();

    /**
     * Card auth and fingerprint auth share the CardAuthResponse type but are kept apart, so each
     * input method has its own observers.
     */
    protected MutableLiveData<CardAuthResponse> mCardAuthLiveData = new MutableLiveData<>();

    protected MutableLiveData<CardAuthResponse> mFingerAuthLiveData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeSelfDoorUrlData = new MutableLiveData<>();

    /**
     * The QR code reply is stored without checking its code. mError is set only when the request
     * itself throws.
     */
    public void requestQrcodeUrl(String json) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // One timestamp feeds both the token and the request, so the two agree. For example,
        // 1234567890123 ms is sent as "1234567890123" in both.
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        // observeOn moves the callbacks to the main thread, which is required because they call
        // LiveData.setValue. addDisposable hands the subscription to BaseViewModel.
        addDisposable(Api.getInstance().postQrcodeCreate(timeStamp, token, uuid, json)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mQrcodeSelfDoorUrlData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * This call never touches mShowDialog, so it runs without a loading indicator. Its error
     * handler is empty, so a failure neither sets mError nor changes mAdvertisementLiveData.
     */
    public void requestAdvertisement() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().queryAdvertisement(timeStamp, token, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(paramResponse -> {
                    // The reply is stored as received, with no code check.
                    mAdvertisementLiveData.setValue(paramResponse);
                }, throwable -> {
                }));
    }

    public void queryDoorSelfList() {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().queryDoorSelfList(timeStamp, token, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // A rejected list request shows the server's message. For example, code 404
                    // with a msg puts that msg into mError, and mDoorSelfLiveData keeps the list
                    // it already had.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mDoorSelfLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * This follows the same rule as the door list: only a code of 200 updates
     * mPartnerStaffLiveData, and any other code sends getMsg to mError.
     */
    public void queryPartnerStaffList() {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().queryPartnerStaffList(timeStamp, token, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mPartnerStaffLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * All seven values are passed through unchanged in the same order to the API call. Reordering
     * them here would silently swap same-typed arguments such as selfStaffId, selfThingTitle and selfThingStandard1.
     */
    public void postDoorSelfType(int doorId, int selfType, String selfStaffId, String selfThingTitle, String selfThingStandard1, String selfThingStandard2, int flagGoodsIn) {
        // Here selfStaffId is a String, while postDoorSelfAction and postDoorSelfStaffThings take
        // it as an int, so callers must pass the form each method expects.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postDoorSelfType(timeStamp, token, uuid, doorId, selfType, selfStaffId,
                selfThingTitle, selfThingStandard1, selfThingStandard2, flagGoodsIn)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // On a code other than 200, mUpdateDoorSelfTypeLiveData is not updated, so its
                    // observers only react to updates the server accepted.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mUpdateDoorSelfTypeLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * doorId and status are forwarded with no local range check, so any validation of these values
     * is left to the server's reply code.
     */
    public void postDoorSelfChangeStatus(int doorId, int status) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postDoorSelfChangeStatus(timeStamp, token, uuid, doorId, status)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mChangeDoorSelfStatusLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * This acts on a single door. An accepted reply goes to mActionDoorSelfLiveData, and a code
     * other than 200 sends the server's message to mError.
     */
    public void postDoorSelfAction(int doorId, int actionType, int selfStaffId, String selfThingTitle, String selfThingStandard1, String selfThingStandard2) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postDoorSelfAction(timeStamp, token, uuid, doorId, actionType, selfStaffId,
                selfThingTitle, selfThingStandard1, selfThingStandard2)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mActionDoorSelfLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * The batch result has the same type as the door list but goes into a separate LiveData. A
     * batch action therefore does not trigger observers of queryDoorSelfList. Here doorIds is a
     * string, unlike in postDoorSelfAction, where doorId is an int.
     */
    public void postDoorSelfActionBatch(String doorIds, int actionType, int selfStaffId, String selfThingTitle, String selfThingStandard1, String selfThingStandard2) {
        // doorIds is forwarded exactly as given, with no splitting or checking here. An empty
        // string reaches the server unchanged, and only its reply code decides whether
        // mActionBatchDoorSelfLiveData is updated.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postDoorSelfActionBatch(timeStamp, token, uuid, doorIds, actionType, selfStaffId, selfThingTitle,
                selfThingStandard1, selfThingStandard2)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mActionBatchDoorSelfLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * Only the staff id is sent. A reply with code 200 fills mStaffThingsLiveData, and any other
     * code shows the server's message instead.
     */
    public void postDoorSelfStaffThings(int selfStaffId) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postDoorSelfStaffThings(timeStamp, token, uuid, selfStaffId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mStaffThingsLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * The card auth reply is stored without checking its code. An observer of mCardAuthLiveData
     * must read getCode to tell a refusal from a success, because mError is set only when the call
     * fails.
     */
    public void postCardAuth(String cardNo, String cardBody, String code, String actionFlag) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postCardAuth(timeStamp, token, uuid, cardNo, cardBody, code, actionFlag)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mCardAuthLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * Fingerprint auth takes the same fields as card auth except that fingerId replaces cardNo and cardBody. Its result goes into
     * a separate LiveData, and the code is not checked.
     */
    public void postFingerAuth(String fingerId, String code, String actionFlag) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postFingerAuth(timeStamp, token, uuid, fingerId, code, actionFlag)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // Because mError is set only on a failed call, a refused fingerprint is
                    // visible only through the response stored here.
                    mFingerAuthLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * The getters return the fields themselves, so each one always yields the same instance that
     * the matching request method writes to.
     */
    public MutableLiveData<MachineDoorSelfResponse> getActionBatchDoorSelfLiveData() {
        return mActionBatchDoorSelfLiveData;
    }

    public MutableLiveData<MachineDoorSelfActionBeanResponse> getActionDoorSelfLiveData() {
        return mActionDoorSelfLiveData;
    }

    public MutableLiveData<AdvertisementResponse> getAdvertisementLiveData() {
        return mAdvertisementLiveData;
    }

    public MutableLiveData<CardAuthResponse> getCardAuthLiveData() {
        return mCardAuthLiveData;
    }

    public MutableLiveData<BaseResponseBean> getChangeDoorSelfStatusLiveData() {
        return mChangeDoorSelfStatusLiveData;
    }

    /**
     * Observers here receive only door lists with code 200 from queryDoorSelfList. Batch action
     * results arrive through getActionBatchDoorSelfLiveData instead.
     */
    public MutableLiveData<MachineDoorSelfResponse> getDoorSelfLiveData() {
        return mDoorSelfLiveData;
    }

    public MutableLiveData<CardAuthResponse> getFingerAuthLiveData() {
        return mFingerAuthLiveData;
    }

    public MutableLiveData<PartnerStaffResponse> getPartnerStaffLiveData() {
        return mPartnerStaffLiveData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeSelfDoorUrlData() {
        return mQrcodeSelfDoorUrlData;
    }

    public MutableLiveData<MachineDoorSelfStaffThingsResponse> getStaffThingsLiveData() {
        return mStaffThingsLiveData;
    }

    /**
     * This delivers only type updates the server accepted. Status changes arrive through
     * getChangeDoorSelfStatusLiveData even though both use BaseResponseBean.
     */
    public MutableLiveData<BaseResponseBean> getUpdateDoorSelfTypeLiveData() {
        return mUpdateDoorSelfTypeLiveData;
    }
}
