/*
 * Makes the three server calls used at startup and publishes their results as LiveData that
 * SplashActivity observes. Each call is signed with a millisecond timestamp and a token built from
 * that timestamp and the device UUID. The call runs on the io scheduler and delivers its result on
 * the main thread. requestDevice and postDeviceInfo show and hide the loading dialog and report
 * any non-200 code or error through mError, using the activity's error codes. queryStaffManageList
 * shows no dialog and reports failure by posting null.
 */
package com.alvara.jiahemachine.activity;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.DeviceInfoResponse;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.StaffManageResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashViewModel extends BaseViewModel {

    protected MutableLiveData<MachineQueryResponse> mMachineLiveData = new MutableLiveData<>();
    protected MutableLiveData<DeviceInfoResponse> mDeviceInfoLiveData = new MutableLiveData<>();
    protected MutableLiveData<StaffManageResponse> mStaffManageResponseLiveData = new MutableLiveData<>();

    public void requestDevice() {
        // The dialog is hidden again on both the success and the error path.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The timestamp is taken for each call, so every request carries a fresh token built from
        // that timestamp and the UUID.
        String zeldaToken = ApiService.getZeldaToken(timestamp, uuid);

        // The subscription is registered with addDisposable, so the base view model keeps hold of
        // it.
        addDisposable(Api.getInstance().queryDevice(timestamp, zeldaToken, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(machineQueryResponse -> {
                    mShowDialog.setValue(false);
                    // Only code 200 counts as success. Any other code, such as 500, is reported as
                    // ERROR_REQUEST_DEVICE, just like a thrown error.
                    if (machineQueryResponse.getCode() == 200) {
                        mMachineLiveData.setValue(machineQueryResponse);
                    } else {
                        mError.setValue(SplashActivity.ERROR_REQUEST_DEVICE);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue(SplashActivity.ERROR_REQUEST_DEVICE);
                }));
    }

    /**
     * The activity passes its version code as appVersionBuild and its version name as
     * appVersionCode, in that order.
     */
    public void postDeviceInfo(String platformCategory, String appVersionBuild, String appVersionCode, String machineConfig) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(timestamp, uuid);

        addDisposable(Api.getInstance().postDeviceInfo(timestamp, zeldaToken, uuid, platformCategory, appVersionBuild, appVersionCode, machineConfig)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceInfoResponse -> {
                    mShowDialog.setValue(false);
                    // A non-200 code is reported as ERROR_POST_DEVICE, which fails the activity's
                    // service check so the loop posts again.
                    if (deviceInfoResponse.getCode() == 200) {
                        mDeviceInfoLiveData.setValue(deviceInfoResponse);
                    } else {
                        mError.setValue(SplashActivity.ERROR_POST_DEVICE);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue(SplashActivity.ERROR_POST_DEVICE);
                }));
    }

    /**
     * No loading dialog is shown; the activity carries on to the fingerprint check whatever comes
     * back.
     */
    public void queryStaffManageList() {
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(timestamp, uuid);

        addDisposable(Api.getInstance().queryStaffManageFingerList(timestamp, zeldaToken, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(staffManageResponse -> {
                    if (staffManageResponse.getCode() == 200) {
                        mStaffManageResponseLiveData.setValue(staffManageResponse);
                    } else {
                        // Null stands for any failure, whether a non-200 code or a thrown error,
                        // and the activity's observer checks for it.
                        mStaffManageResponseLiveData.setValue(null);
                    }
                }, throwable -> {
                    mStaffManageResponseLiveData.setValue(null);
                }));
    }

    public MutableLiveData<DeviceInfoResponse> getDeviceInfoLiveData() {
        return mDeviceInfoLiveData;
    }

    public MutableLiveData<MachineQueryResponse> getMachineData() {
        return mMachineLiveData;
    }

    public MutableLiveData<StaffManageResponse> getStaffManageResponseLiveData() {
        return mStaffManageResponseLiveData;
    }
}
