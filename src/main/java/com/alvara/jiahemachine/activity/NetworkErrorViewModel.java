/*
 * Holds the heartbeat state for NetworkErrorActivity. It signs each request with the current time
 * and device UUID, and delivers the result on the main thread through one LiveData.
 */
package com.alvara.jiahemachine.activity;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class NetworkErrorViewModel extends BaseViewModel {

    private static String TAG = NetworkErrorViewModel.class.getSimpleName();

    protected MutableLiveData<BaseResponseBean> mMachineHeartBeatsLiveData = new MutableLiveData<>();

    /**
     * Any server response is posted as is, whatever its code, and the caller decides what counts
     * as success.
     */
    public void requestMachineHeartBeats(){
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = ApiService.getZeldaToken(ts, uuid);

        Disposable disposable = Api.getInstance().postMachineHeartBeats(ts, sign, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mMachineHeartBeatsLiveData.setValue(response);
                }, throwable -> {
                    // A failure posts null instead of an error message; NetworkErrorActivity
                    // treats null as "stay on this screen".
                    mMachineHeartBeatsLiveData.setValue(null);
                });
        addDisposable(disposable);
    }

    public MutableLiveData<BaseResponseBean> getMachineHeartBeatsLiveData() {
        return mMachineHeartBeatsLiveData;
    }
}
