/*
 * Issues the version and advertisement requests for the advertisement screen and publishes the
 * results as LiveData. Each request stamps the current time and derives a token from that time and
 * the device UUID. It then runs on the io scheduler and delivers on the main thread, so setValue
 * runs on the thread LiveData requires.
 */
package com.alvara.jiahemachine.activity;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.AdvertisementResponse;
import com.alvara.jiahemachine.bean.AppVersionResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AdvertisementViewModel extends BaseViewModel {

    private static String TAG = "AdvertisementViewModel";

    protected MutableLiveData<AppVersionResponse> mAppVersionLiveData = new MutableLiveData<>();

    protected MutableLiveData<AdvertisementResponse> mAdvertisementLiveData = new MutableLiveData<>();

    public void requestVersion() {
        String deviceUUID = MachineDataUtil.getInstance().getDeviceUUID();
        String times = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(times, deviceUUID);

        // addDisposable hands the subscription to the base view model instead of discarding it.
        addDisposable(Api.getInstance().queryAppVersion(times, token, deviceUUID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only code 200 responses are published. Other codes and errors leave the last
                    // published value unchanged.
                    if (response.getCode() == 200) {
                        mAppVersionLiveData.setValue(response);
                    }
                }, e -> {

                }));
    }

    public void requestAdvertisement() {
        String deviceUUID = MachineDataUtil.getInstance().getDeviceUUID();
        String times = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(times, deviceUUID);

        // Unlike the version request, every advertisement response is published whatever its code.
        addDisposable(Api.getInstance().queryAdvertisement(times, token, deviceUUID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> mAdvertisementLiveData.setValue(response), e -> {

                }));
    }

    public MutableLiveData<AdvertisementResponse> getAdvertisementLiveData() {
        return mAdvertisementLiveData;
    }

    public MutableLiveData<AppVersionResponse> getAppVersionLiveData() {
        return mAppVersionLiveData;
    }
}
