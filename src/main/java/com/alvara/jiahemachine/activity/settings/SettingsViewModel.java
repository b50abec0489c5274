/*
 * Sends the settings screen's server requests for this device and publishes each accepted reply
 * through its own LiveData for views to observe. Every request method follows one pattern. It
 * raises mShowDialog, reads the device id from MachineDataUtil, takes the current time in
 * milliseconds as a string, derives a token from that time and id, calls the matching Api method,
 * and hands the subscription to addDisposable. Work runs on the RxJava io scheduler and replies
 * are delivered on the Android main thread, where the dialog flag is cleared. A reply code other
 * than 200 sends the server message to mError, and a thrown error sends a fixed message instead;
 * mShowDialog and mError come from BaseViewModel.
 */
package com.alvara.jiahemachine.activity.settings;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.AppVersionResponse;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.MachineDoorResponse;
import com.alvara.jiahemachine.bean.MachineOutStockResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 设置页面 ViewModel
 */
public class SettingsViewModel extends BaseViewModel {

    //APP版本响应
    protected MutableLiveData<AppVersionResponse> mAppVersionLiveData =
            new MutableLiveData<>();

    //设备出货队列数据
    protected MutableLiveData<MachineOutStockResponse> mMachineOutStockLiveData =
            new MutableLiveData<>();

    //更新库存
    protected MutableLiveData<BaseResponseBean> mMachineUpdateStockLiveData =
            new MutableLiveData<>();

    //货道信息列表
    protected MutableLiveData<MachineDoorResponse> mMachineDoorLiveData =
            new MutableLiveData<>();

    //货道初始化
    protected MutableLiveData<BaseResponseBean> mMachineDoorInitLiveData =
            new MutableLiveData<>();

    //货道存货
    protected MutableLiveData<BaseResponseBean> mMachineDoorStoreLiveData =
            new MutableLiveData<>();

    //删除货道
    protected MutableLiveData<BaseResponseBean> mMachineDoorDeleteLiveData =
            new MutableLiveData<>();

    /**
     * Returns the same MutableLiveData instance that queryDoorList sets, so observers registered
     * here receive each accepted door-list reply.
     */
    public MutableLiveData<MachineDoorResponse> getMachineDoorLiveData() {
        return mMachineDoorLiveData;
    }

    public MutableLiveData<BaseResponseBean> getMachineDoorInitLiveData() {
        return mMachineDoorInitLiveData;
    }

    public MutableLiveData<BaseResponseBean> getMachineDoorStoreLiveData() {
        return mMachineDoorStoreLiveData;
    }

    public MutableLiveData<BaseResponseBean> getMachineDoorDeleteLiveData() {
        return mMachineDoorDeleteLiveData;
    }

    public MutableLiveData<MachineOutStockResponse> getMachineOutStockLiveData() {
        return mMachineOutStockLiveData;
    }

    public MutableLiveData<BaseResponseBean> getMachineUpdateStockLiveData() {
        return mMachineUpdateStockLiveData;
    }

    public MutableLiveData<AppVersionResponse> getAppVersionLiveData() {
        return mAppVersionLiveData;
    }


    /**
     * 查询货道信息
     */
    public void queryDoorList() {
        // This must be called on the main thread, because LiveData.setValue is only allowed there;
        // the same holds for every request method in this class.
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        // The single timestamp string is both passed into the token and sent with the request, so
        // the two always carry an identical value.
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // subscribeOn moves the network call onto the io scheduler, and observeOn brings the
        // callbacks back to the main thread, which the setValue calls inside them need.
        addDisposable(Api.getInstance().queryDoorList(currentTimeMillisVal, zeldaToken, macno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The dialog flag is cleared first in both callbacks, so it is reset whether
                    // the call succeeds, is rejected by the server or fails.
                    mShowDialog.setValue(false);
                    // A reply with any code other than 200 counts as a failure: its msg goes to
                    // mError and mMachineDoorLiveData is left unchanged, so observers only see
                    // accepted replies.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mMachineDoorLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    // Network or parsing failures arrive here; the throwable itself is dropped and
                    // only a fixed message is published.
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 货道初始化
     */
    public void postDoorInitData(String datas) {
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // datas is forwarded unchanged; nothing here checks its content or whether it is empty.
        addDisposable(Api.getInstance().postDeviceDoorInit(currentTimeMillisVal, zeldaToken, macno, datas)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // Door-init observers are notified only on a code of 200; failures go through
                    // mError instead.
                    mMachineDoorInitLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 提交货道存货数据，结果通过货道初始化的 LiveData 通知
     */
    public void postDoorStore1(String datas) {
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // This follows the same token scheme, threading and error handling as postDoorInitData,
        // and only the Api call differs.
        addDisposable(Api.getInstance().postDoorStore1(currentTimeMillisVal, zeldaToken, macno, datas)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mMachineDoorInitLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 设置货道存货
     */
    public void postDoorStore(String c, String l, String direction) {
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // c, l and direction are sent as the strings given. No parsing or range check
        // happens here.
        addDisposable(Api.getInstance().postDoorStore(currentTimeMillisVal, zeldaToken, macno, c, l, direction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // Unlike postDoorStore1, this result goes to its own mMachineDoorStoreLiveData
                    // channel.
                    mMachineDoorStoreLiveData.setValue(response);

                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 删除货道
     */
    public void postDoorDelete() {
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // No arguments are taken, so the request identifies only the device through macno and the
        // token.
        addDisposable(Api.getInstance().postDoorDelete(currentTimeMillisVal, zeldaToken, macno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // Delete observers are notified only on a code of 200.
                    mMachineDoorDeleteLiveData.setValue(response);

                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }


    /**
     * 请求更新库存
     */
    public void postDeviceOutStock(String goods) {

        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        // goods is forwarded unchanged as the stock-update payload, with no check on its content.
        addDisposable(Api.getInstance().postDeviceOutStock(currentTimeMillisVal, zeldaToken, macno, goods)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // The update result goes to mMachineUpdateStockLiveData, which is a separate
                    // channel from mMachineOutStockLiveData, the one that holds the queue returned
                    // by requestOutStock.
                    mMachineUpdateStockLiveData.setValue(response);

                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 查询设备出货队列
     */
    public void requestOutStock() {

        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        addDisposable(Api.getInstance().queryDeviceOutStock(currentTimeMillisVal, zeldaToken, macno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // The full out-stock queue response is published; any unpacking into list
                    // items is left to the observer.
                    mMachineOutStockLiveData.setValue(response);

                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * 请求服务端拉取版本信息
     */
    public void requestVersion() {
        mShowDialog.setValue(true);
        final String macno = MachineDataUtil.getInstance().getDeviceUUID();
        String currentTimeMillisVal = String.valueOf(System.currentTimeMillis());
        String zeldaToken = ApiService.getZeldaToken(currentTimeMillisVal, macno);
        addDisposable(Api.getInstance().queryAppVersion(currentTimeMillisVal, zeldaToken, macno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    // Only the version reply is stored; deciding whether to update is left to
                    // whatever observes mAppVersionLiveData.
                    mAppVersionLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }
}
