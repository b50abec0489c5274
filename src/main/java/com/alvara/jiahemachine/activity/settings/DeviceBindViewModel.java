/*
 * Sends the device-bind request and exposes an accepted response as LiveData for
 * DeviceBindActivity. It reports progress through the base class's mShowDialog and errors through
 * mError.
 */
package com.alvara.jiahemachine.activity.settings;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.MachineBindResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DeviceBindViewModel extends BaseViewModel {

    protected MutableLiveData<MachineBindResponse> mMachineLiveData = new MutableLiveData<>();

    /**
     * 请求绑定
     * @param code 机器号
     */
    public void requestBind(String code) {
        // The progress flag is raised before the call and cleared in both the success and error
        // handlers.
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        // The millisecond timestamp and the device UUID are sent as they are and are also fed to
        // getZeldaToken to build the auth value. All three are computed fresh for each request.
        String time = String.valueOf(System.currentTimeMillis());
        String auth = ApiService.getZeldaToken(time, uuid);

        addDisposable(Api.getInstance().postMachineBind(time, auth, uuid, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // Any body code other than 200 counts as a failure and its msg is shown. Only
                    // code 200 reaches mMachineLiveData.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                    } else {
                        mMachineLiveData.setValue(response);
                    }
                }, throwable -> {
                    mShowDialog.setValue(false);
                    // Stream errors get a fixed message, and the throwable itself is not passed
                    // on.
                    mError.setValue("发生错误了");
                }));
    }

    public MutableLiveData<MachineBindResponse> getMachineData () {
        return mMachineLiveData;
    }

}
