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

/**
 * This class backs the self-service door screen. Each request publishes into its own LiveData, and
 * all except requestAdvertisement show the loading dialog while in flight.
 */
public class SelfDoorViewModel extends BaseViewModel {

    private static String TAG = SelfDoorViewModel.class.getSimpleName();

    protected MutableLiveData<AdvertisementResponse> mAdvertisementLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfResponse> mDoorSelfLiveData = new MutableLiveData<>();

    protected MutableLiveData<PartnerStaffResponse> mPartnerStaffLiveData = new MutableLiveData<>();

    protected MutableLiveData<BaseResponseBean> mUpdateDoorSelfTypeLiveData = new MutableLiveData<>();

    protected MutableLiveData<BaseResponseBean> mChangeDoorSelfStatusLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfActionBeanResponse> mActionDoorSelfLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfStaffThingsResponse> mStaffThingsLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineDoorSelfResponse> mActionBatchDoorSelfLiveData = new MutableLiveData<>();

    protected MutableLiveData<CardAuthResponse> mCardAuthLiveData = new MutableLiveData<>();

    protected MutableLiveData<CardAuthResponse> mFingerAuthLiveData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeSelfDoorUrlData = new MutableLiveData<>();

    public void requestQrcodeUrl(String wxPlatPublicId) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The token is derived from this exact timestamp and device UUID, and both are sent
        // alongside it. All three must come from the same call, so each request builds them fresh.
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postQrcodeCreate(timeStamp, token, deviceCode, wxPlatPublicId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The QR response is published without a code check, just as the auth requests
                    // are.
                    mShowDialog.setValue(false);
                    mQrcodeSelfDoorUrlData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    public void requestAdvertisement() {
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        // This request shows no dialog, and its error consumer is deliberately empty. A failure
        // therefore leaves the advertisement LiveData at its previous value and raises nothing.
        // Without an error consumer, RxJava would route the failure to its global error handler
        // instead.
        addDisposable(Api.getInstance().queryAdvertisement(timeStamp, token, deviceCode)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(paramResponse -> {
                    mAdvertisementLiveData.setValue(paramResponse);
                }, throwable -> {
                }));
    }

    public void queryDoorSelfList() {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().queryDoorSelfList(timeStamp, token, deviceCode)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // Only code 200 counts as success. Any other code shows the server's message
                    // and leaves the LiveData untouched. The list and post requests below follow
                    // the same rule.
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

    public void queryPartnerStaffList() {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().queryPartnerStaffList(timeStamp, token, deviceCode)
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
     * them here would silently swap same-typed arguments such as name, salaryId and mobile.
     */
    public void postDoorSelfType(int doorId, int type, String name, String salaryId, String mobile, String machineId, int isFace) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postDoorSelfType(timeStamp, token, deviceCode, doorId, type, name,
                salaryId, mobile, machineId, isFace)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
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
     * On success the plain base response is published. Observers only learn that the status change
     * was accepted.
     */
    public void postDoorSelfChangeStatus(int doorId, int status) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postDoorSelfChangeStatus(timeStamp, token, deviceCode, doorId, status)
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
     * The action response type differs from the list response. Its observers must not assume the
     * door list has been refreshed.
     */
    public void postDoorSelfAction(int type, int topId, int groupId, String doorId, String salaryId, String pid) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postDoorSelfAction(timeStamp, token, deviceCode, type, topId, groupId,
                doorId, salaryId, pid)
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
     * batch action therefore does not trigger observers of queryDoorSelfList. Here groupId and
     * doorId are strings, unlike in postDoorSelfAction, where groupId is an int.
     */
    public void postDoorSelfActionBatch(String cityId, int type, int topId, String groupId, String doorId, String salaryId) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postDoorSelfActionBatch(timeStamp, token, deviceCode, cityId, type, topId, groupId,
                doorId, salaryId)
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
     * Staff things for one door are published only on code 200.
     */
    public void postDoorSelfStaffThings(int doorId) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postDoorSelfStaffThings(timeStamp, token, deviceCode, doorId)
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
     * The auth result is published whatever its code and never routed to mError. Observers must
     * read the code to tell a refused card from an accepted one.
     */
    public void postCardAuth(String cardNo, String embossedNo, String type, String materialNo) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postCardAuth(timeStamp, token, deviceCode, cardNo, embossedNo, type, materialNo)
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
     * Fingerprint auth takes the same fields as card auth except materialNo. Its result goes into
     * a separate LiveData, and the code is not checked.
     */
    public void postFingerAuth(String cardNo, String embossedNo, String type) {
        mShowDialog.setValue(true);
        String deviceCode = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, deviceCode);
        addDisposable(Api.getInstance().postFingerAuth(timeStamp, token, deviceCode, cardNo, embossedNo, type)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    mFingerAuthLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * The getters hand out the MutableLiveData itself, so anything holding one can also push
     * values into it.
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

    public MutableLiveData<BaseResponseBean> getUpdateDoorSelfTypeLiveData() {
        return mUpdateDoorSelfTypeLiveData;
    }
}
