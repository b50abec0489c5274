/*
 * Sends the five staff requests, list, add, edit, delete and fingerprint upload, and publishes
 * each successful reply on its own LiveData for StaffManageActivity to observe. Every request
 * follows the same path: raise the loading flag, sign with the device UUID and a fresh millisecond
 * timestamp, run the call on an IO thread, and handle the reply on the main thread. A reply with
 * code 200 goes to the operation's LiveData; any other code sends the server message to mError,
 * and a thrown error sends a fixed message. The loading flag is cleared on each of these outcomes.
 */
package com.alvara.jiahemachine.activity.staff;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.StaffManageResponse;
import com.alvara.jiahemachine.bean.StaffManageSingleResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class StaffManageViewModel extends BaseViewModel {

    /**
     * Each field holds the latest successful reply of one operation; failed replies go only to
     * mError and leave these unchanged.
     */
    protected MutableLiveData<StaffManageResponse> mStaffManageLiveData = new MutableLiveData<>();
    protected MutableLiveData<StaffManageSingleResponse> mStaffAddLiveData = new MutableLiveData<>();
    protected MutableLiveData<StaffManageSingleResponse> mStaffUpdateLiveData = new MutableLiveData<>();
    protected MutableLiveData<StaffManageSingleResponse> mStaffUpdateFingerLiveData = new MutableLiveData<>();
    protected MutableLiveData<BaseResponseBean> mStaffDeleteLiveData = new MutableLiveData<>();

    public void queryStaffManageList(String keywords) {
        // LiveData.setValue must run on the main thread, so these methods are called from UI
        // callbacks.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A new timestamp is taken per request and signed together with the UUID, so each request
        // carries its own signature.
        String sign = ApiService.getZeldaToken(timestamp, uuid);
        // Network work runs on the IO scheduler and the reply is delivered on the main thread,
        // where setValue is allowed.
        Disposable disposable = Api.getInstance().queryStaffManageList(
                timestamp,
                sign,
                uuid,
                keywords
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> {
                    mShowDialog.setValue(false);
                    // Only code 200 counts as success; for example a reply with code 500 leaves
                    // mStaffManageLiveData unchanged and posts its message to mError instead.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    } else {
                        mStaffManageLiveData.setValue(response);
                    }
                }, throwable -> {
                    // Any error raised by the call ends here and shows a fixed message rather than
                    // the exception text.
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });

        // Hands the subscription to addDisposable.
        addDisposable(disposable);
    }

    /**
     * Sends all six fields as given, so the nulls passed by the activity reach the API call
     * unchanged.
     */
    public void postStaffStore(String name, String phone, String sex, String birthday, String address, String idNumber) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(timestamp, uuid);
        Disposable disposable = Api.getInstance().postStaffManageCreate(
                timestamp,
                sign,
                uuid,
                name,
                phone,
                sex,
                birthday,
                address,
                idNumber
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    } else {
                        // The reply holds the created row, which the activity appends to the list.
                        mStaffAddLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });

        addDisposable(disposable);
    }

    /**
     * staff_id selects the row to edit; the other fields are sent as given.
     */
    public void postStaffUpdate(String staff_id, String name, String sex, String birthday, String address, String idNumber) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(timestamp, uuid);
        Disposable disposable = Api.getInstance().postStaffManageUpdate(
                timestamp,
                sign,
                uuid,
                staff_id,
                name,
                sex,
                birthday,
                address,
                idNumber
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    } else {
                        // The reply holds the edited row, used to replace the one shown in the
                        // list.
                        mStaffUpdateLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });

        addDisposable(disposable);
    }

    /**
     * The id arrives as a string; the reply is a plain BaseResponseBean with no row.
     */
    public void postStaffDelete(String id) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(timestamp, uuid);
        Disposable disposable = Api.getInstance().postStaffManageDelete(
                timestamp,
                sign,
                uuid,
                id
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    } else {
                        // A success carries no row, so the activity falls back on the row it saved
                        // before confirming.
                        mStaffDeleteLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });

        addDisposable(disposable);
    }

    /**
     * fingerprint_code is the Base64 text the activity built from the captured fingerprint data.
     */
    public void postStaffFingerprintUpdate(String staff_id, String fingerprint_code) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(timestamp, uuid);
        Disposable disposable = Api.getInstance().postStaffManageFingerprint(
                timestamp,
                sign,
                uuid,
                staff_id,
                fingerprint_code
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    } else {
                        // The reply holds the updated row, which replaces the matching list row.
                        mStaffUpdateFingerLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                });

        addDisposable(disposable);
    }

    /**
     * The getters return the mutable objects themselves, so the activity observes the same
     * instances these methods set.
     */
    public MutableLiveData<StaffManageResponse> getStaffManageLiveData() {
        return mStaffManageLiveData;
    }

    public MutableLiveData<StaffManageSingleResponse> getStaffAddLiveData() {
        return mStaffAddLiveData;
    }

    public MutableLiveData<StaffManageSingleResponse> getStaffUpdateLiveData() {
        return mStaffUpdateLiveData;
    }

    public MutableLiveData<BaseResponseBean> getStaffDeleteLiveData() {
        return mStaffDeleteLiveData;
    }

    public MutableLiveData<StaffManageSingleResponse> getStaffUpdateFingerLiveData() {
        return mStaffUpdateFingerLiveData;
    }
}
