/*
 * Runs the network calls of the process-material screen and passes their results to observers
 * through LiveData. Each request method first sets the inherited mShowDialog to true. It then
 * builds a token from the current millisecond timestamp and the device UUID, sends the request on
 * the IO scheduler and handles the reply on the Android main thread. A reply that is accepted is
 * stored in the LiveData that belongs to that call. A failure, or in most calls a response code
 * other than 200, clears the dialog flag and writes a message into the inherited mError, which all
 * the calls share.
 */
package com.alvara.jiahemachine.activity;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.bean.OrderResponse;
import com.alvara.jiahemachine.bean.PartnerProcessResponse;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ProcessMaterialViewModel extends BaseViewModel {

    private static String TAG = ProcessMaterialViewModel.class.getSimpleName();

    protected MutableLiveData<PartnerProcessResponse> mProcessResponseMutableLiveData = new MutableLiveData<>();

    protected MutableLiveData<MachineQueryResponse> mMachineRefreshData = new MutableLiveData<>();

    protected MutableLiveData<OrderResponse> mOrderLiveData = new MutableLiveData<>();

    protected MutableLiveData<WechatQrcodeResponse> mQrcodeBuyUrlData = new MutableLiveData<>();

    /**
     * Card payment and fingerprint payment both return OrderCardPaidResponse but are kept in two
     * LiveData objects, so an observer of one payment path is never triggered by the other.
     */
    protected MutableLiveData<OrderCardPaidResponse> mOrderCardPaidLiveData = new MutableLiveData<>();

    protected MutableLiveData<OrderCardPaidResponse> mOrderFingerPaidLiveData = new MutableLiveData<>();

    /**
     * The reply is stored without checking its code, so a response other than 200 still reaches
     * observers of mProcessResponseMutableLiveData, and mError is set only when the call itself
     * fails.
     */
    public void queryPartnerProcess() {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        // The timestamp is captured once and used both for the token and for the request, so the
        // two agree. For example, a clock reading of 1234567890123 ms becomes the string
        // "1234567890123" in both places.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        // subscribeOn puts the network work on the IO scheduler, and observeOn moves both
        // callbacks to the main thread, which LiveData.setValue requires. addDisposable hands the
        // subscription to BaseViewModel.
        addDisposable(Api.getInstance().queryPartnerProcessShow(timeStamp, token, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(paramResponse -> {
                    // The dialog flag is cleared first on each path, so the loading state ends
                    // whether the reply is kept or rejected.
                    mShowDialog.setValue(false);
                    mProcessResponseMutableLiveData.setValue(paramResponse);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    public void requestDevice() {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().queryDevice(timeStamp, token, uuid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // A code other than 200 is reported here with the fixed message, not with the
                    // server's getMsg text, and mMachineRefreshData keeps its previous value.
                    if (response.getCode() != 200) {
                        mError.setValue("发生错误了");
                        return;
                    }
                    mMachineRefreshData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    // This is the only call that also writes the failure to the log under TAG
                    // before setting mError.
                    Log.e(TAG, "发生错误了");
                    mError.setValue("发生错误了");
                }));
    }

    public void requestCreateOrder(int doorId, String json) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postCreateOrder(timeStamp, token, uuid, doorId, json)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // The server's own message is passed on. For example, a reply with code 500
                    // and a msg puts that msg into mError and leaves mOrderLiveData holding
                    // whatever order it held before.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mOrderLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    public void requestQrcodeUrl(String json, int type) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postQrcodeCreate(timeStamp, token, uuid, json)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // As with queryPartnerProcess, the QR code reply is stored whatever its code
                    // is, so observers must check it themselves.
                    mQrcodeBuyUrlData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    public void requestOrderCardPaid(int orderId, String cardNo, String cardBody) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postOrderCardPaid(timeStamp, token, uuid, orderId, cardNo, cardBody)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // A rejected card payment puts the server's message into mError and does not
                    // touch mOrderCardPaidLiveData, so its observers only ever see accepted
                    // payments.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mOrderCardPaidLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    public void requestOrderFingerPaid(int orderId, String fingerId) {
        mShowDialog.setValue(true);
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String token = ApiService.getZeldaToken(timeStamp, uuid);
        addDisposable(Api.getInstance().postOrderFingerPaid(timeStamp, token, uuid, orderId, fingerId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mShowDialog.setValue(false);
                    // The fingerprint payment follows the same rule as the card payment, but the
                    // accepted result goes into its own LiveData.
                    if (response.getCode() != 200) {
                        mError.setValue(response.getMsg());
                        return;
                    }
                    mOrderFingerPaidLiveData.setValue(response);
                }, throwable -> {
                    mShowDialog.setValue(false);
                    mError.setValue("发生错误了");
                }));
    }

    /**
     * Each getter returns the same LiveData instance for the life of the view model, so an
     * observer registered once keeps receiving every later result of that call.
     */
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

    public MutableLiveData<PartnerProcessResponse> getProcessResponseMutableLiveData() {
        return mProcessResponseMutableLiveData;
    }

    public MutableLiveData<WechatQrcodeResponse> getQrcodeBuyUrlData() {
        return mQrcodeBuyUrlData;
    }
}
