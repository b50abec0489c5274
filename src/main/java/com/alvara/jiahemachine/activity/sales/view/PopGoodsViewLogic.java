/*
 * Shows the payment popup for one slot: goods details, the order's QR code, an optional pay
 * advertisement and, when the fingerprint reader initialises, a fingerprint payment callback. A
 * mask with a tip text covers the popup while a payment is in progress. It is raised by a
 * fingerprint success or by showMaskView, which checks slot code and order id against the current
 * ones. refreshShow swaps in a new order and QR code and restarts the countdown; it does not
 * reload the ad, goods texts or fingerprint callback. dismiss logs how many seconds the ad was
 * shown. The current slot and order, set by show or refreshShow, are shared by showMaskView and
 * the getters.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.AdvertisementBean;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.bean.MachineDoorBean;
import com.alvara.jiahemachine.bean.OrderBean;
import com.alvara.jiahemachine.common.DensityUtil;
import com.alvara.jiahemachine.common.DeviceDataFactory;
import com.alvara.jiahemachine.common.FingerprintUtil;
import com.alvara.jiahemachine.common.MachineAdvertisementDataUtil;

public class PopGoodsViewLogic extends BasePopViewLogic {
    private static final String TAG="PopGoodsViewLogic";

    /**
     * The payment-in-progress overlay. Its visibility is also the flag the fingerprint callback
     * checks to ignore repeated successes.
     */
    private LinearLayout mLayoutMask;
    private ImageView mIvAdv;
    private TextView mTvMaskTips;

    private ImageView mIvQrCode;
    private TextView mTvDoor;
    private ImageView mIvPhoto;
    private TextView mTvTitle;
    private TextView mTvModel;
    private TextView mTvStandard;
    private TextView mTvBody;
    private TextView mTvPrice;
    private TextView mTvTipFinger;
    private ImageView mBtnBack;

    /**
     * Set by show and refreshShow. showMaskView compares against these and the getters return
     * them; both are null until the first show.
     */
    private MachineDoorBean mCurrentDoor;
    private OrderBean mCurrentOrder;
    private Bitmap mBitmapQrCode;
    private OnPopGoodsViewLogicListener mOnPopGoodsViewLogicListener;

    //提示文字
    private String tips_wechat="扫码成功，请在小程序上完成支付";
    private String tips_card="刷卡成功，请在等待返回支付结果";
    private String tips_finger="指纹验证成功，请在等待返回支付结果";

    /**
     * The advertisement picked on the latest show. dismiss logs it and resets it to null, so one
     * show logs once.
     */
    private AdvertisementBean mAdvertisementBean = null;
    private long mAdvShowTime = 0; // 当需要记录时，再 /1000 就是秒了，精确到秒已经够了

    /**
     * 定义接口，如果有其它操作需要踢出去，或者对外告之，就定义方法 onXXX()
     */
    public interface OnPopGoodsViewLogicListener{

        /**
         * 当遮罩被点击时
         */
        void onMaskClicked();
        /**
         * 通知指纹支付信息给主页
         *
         * @param fingerDBInfo 指纹对应的信息
         */
        void onFingerSuccess(FingerDBInfo fingerDBInfo);
        /**
         * In this class it is called only from the back button, right before dismiss.
         */
        void onPopGoodsDismiss();
    }

    /**
     * Inflates the layout into mVPop and looks up every view once. Only the mask and the back
     * button get click handling.
     */
    public PopGoodsViewLogic(Context context, View rootView) {
        super(context,rootView);

        mVPop= LayoutInflater.from(context).inflate(R.layout.layout_pop_goods,null);

        mLayoutMask=mVPop.findViewById(R.id.layout_pop_mask);
        mLayoutMask.setOnClickListener(this::onClick);

        mIvAdv = mVPop.findViewById(R.id.iv_adv);
        mTvMaskTips = mVPop.findViewById(R.id.tv_pop_mask_tips);

        mIvQrCode=mVPop.findViewById(R.id.iv_pop_goods_qrcode);
        mTvDoor=mVPop.findViewById(R.id.tv_pop_goods_door);
        mIvPhoto=mVPop.findViewById(R.id.iv_pop_goods_photo);
        mTvTitle=mVPop.findViewById(R.id.tv_pop_goods_title);
        mTvModel=mVPop.findViewById(R.id.tv_pop_goods_model);
        mTvStandard=mVPop.findViewById(R.id.tv_pop_goods_standard);
        mTvBody=mVPop.findViewById(R.id.tv_pop_goods_body);
        mTvPrice=mVPop.findViewById(R.id.tv_pop_goods_price);
        mTvTipFinger=mVPop.findViewById(R.id.tv_finger_tips);
        mBtnBack=mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

    }

    /**
     * 展示二维码弹框，并注册指纹回调
     *
     * @param currentDoor 当前选中的货道
     * @param currentOrder 当前选中货道生成的订单
     * @param qrCodeImageUrl 当前选中货道生成的订单的二维码图片地址
     */
    public void show(MachineDoorBean currentDoor, OrderBean currentOrder, String qrCodeImageUrl) {
        super.show();

        // Clears the old QR image and mask before the new slot and order are stored.
        clearViewData();
        this.mCurrentOrder=currentOrder;
        this.mCurrentDoor=currentDoor;

        // The next pay advertisement is picked on each show. Its start time is kept so dismiss can
        // log how long it was displayed.
        mAdvertisementBean = MachineAdvertisementDataUtil.getInstance().getNextPayAdvertisement();
        mAdvShowTime = System.currentTimeMillis();
        // Without an advertisement the image is GONE, so it takes no layout space.
        if (mAdvertisementBean == null){
            mIvAdv.setVisibility(View.GONE);
        }else {
            Glide.with(mContext.getApplicationContext())
                    .load(mAdvertisementBean.getFile_url())
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners(DensityUtil.dip2px(mContext, 8.0F)))
                    .into(mIvAdv);
            mIvAdv.setVisibility(View.VISIBLE);
        }


        // The photo is loaded only for a non-empty URL. Otherwise mIvPhoto shows the default image.
        if(!currentDoor.getGoods_photo_url().isEmpty()){
            Glide.with(mContext.getApplicationContext())
                    .load(currentDoor.getGoods_photo_url())
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners(DensityUtil.dip2px(mContext, 8.0F)))
                    .placeholder(R.mipmap.img_shangpin_list_morentu)
                    .error(R.mipmap.img_shangpin_list_morentu)
                    .into(mIvPhoto);
        } else {
            Glide.with(mContext.getApplicationContext()).clear(mIvPhoto);
            mIvPhoto.setImageResource(R.mipmap.img_shangpin_list_morentu);
        }
        mTvTitle.setText(currentDoor.getGoods_name());
        // The price is prefixed with the yuan sign; each other field gets its label, e.g. slot
        // code 5 becomes "货道5".
        mTvPrice.setText("¥"+currentDoor.getPrice());
        mTvModel.setText("型号:"+currentDoor.getGoods_model());
        mTvStandard.setText("规格:"+currentDoor.getGoods_specifications());
        mTvDoor.setText("货道"+currentDoor.getCode());
        mTvBody.setText(currentDoor.getGoods_body());
        //展示二维码
        Glide.with(mContext).load(qrCodeImageUrl).into(mIvQrCode);
        //指纹支付 注册回调
        try {
            //判断是否支持指纹支付
            boolean fpm_init=FingerprintUtil.getInstance().fpmInit();
            // The fingerprint callback is registered only when initialisation succeeds, and only
            // then is the finger tip text shown.
            if(fpm_init){
                // The finger tip is shown only after initialisation returns true, just before the
                // callback is registered.
                mTvTipFinger.setVisibility(View.VISIBLE);
                FingerprintUtil.getInstance().searchFingerprinter(new FingerprintUtil.FingerprintUtilCallback() {

                    @Override
                    public void receiveMessage(String message) {
                        // Reader messages are passed straight to the user as short toasts.
                        Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void receiveSuccess(FingerDBInfo fingerDBInfo) {
                        // If the mask is already up, a payment is pending, so this success is
                        // dropped and onFingerSuccess is not called twice for one payment.
                        if(mLayoutMask.getVisibility()==View.VISIBLE){
                            return;
                        }
                        Log.i(TAG,"收到用户指纹验证成功通知");
                        // Sets the fingerprint tip and raises the mask before notifying the
                        // listener, so later successes hit the guard above.
                        mTvMaskTips.setText(tips_finger);
                        mLayoutMask.setVisibility(View.VISIBLE);
                        if (mOnPopGoodsViewLogicListener!=null){
                            mOnPopGoodsViewLogicListener.onFingerSuccess(fingerDBInfo);
                        }
                    }

                    // The reader's bitmap is not used by this popup.
                    @Override
                    public void receiveBitmap(Bitmap bitmap){

                    }
                });
            }else{
                mTvTipFinger.setVisibility(View.GONE);
            }
        }catch (Exception e){
            // Any exception from initialisation or registration only hides the finger tip; QR
            // payment stays usable.
            mTvTipFinger.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新数据，控制 重新展示的倒计时。 因为限制操作时长，所以尽量需要在5min 内刷新，所以这里可以重新计算。
     *
     * @param currentDoor 当前选中的货道
     * @param currentOrder 当前选中货道生成的订单
     * @param qrCodeImageUrl 当前选中货道生成的订单的二维码图片地址
     */
    public void refreshShow(MachineDoorBean currentDoor, OrderBean currentOrder, String qrCodeImageUrl) {
        // 刷新倒计时
        super.refreshShow();
        // 清空旧恢复，并赋值新的参数
        clearViewData();
        // Only the order, the slot and the QR image change here; goods texts, photo and
        // advertisement keep what show set.
        this.mCurrentOrder=currentOrder;
        this.mCurrentDoor=currentDoor;
        // 展示二维码
        Glide.with(mContext).load(qrCodeImageUrl).into(mIvQrCode);
        // 这里暂时没有注册指纹
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The listener is told before dismiss runs, so it still sees the current slot and order
        // through the getters.
        if(v.getId()==R.id.btn_pop_back){
            //dismiss
            if(mOnPopGoodsViewLogicListener!=null){
                mOnPopGoodsViewLogicListener.onPopGoodsDismiss();
            }
            dismiss(true);
        }
        if(v.getId()==R.id.layout_pop_mask){
            // Only notifies the listener; the mask itself stays visible.
            if(mOnPopGoodsViewLogicListener!=null)
                mOnPopGoodsViewLogicListener.onMaskClicked();

        }
    }

    /**
     * Releases any held QR bitmap, empties the QR view and hides the mask.
     */
    private void clearViewData(){
        if(mBitmapQrCode!=null){
            mBitmapQrCode.recycle();
            mBitmapQrCode=null;
        }
        mIvQrCode.setImageBitmap(null);
        mLayoutMask.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示是否扫码成功展示
     *
     * @param doorCode 当前页面选中的货道的code编号
     * @param orderId 当前订单的订单id
     * @param qrPayResult 是否支付成功
     * @param payType 支付方式：1 扫码，3 指纹，其余为刷卡
     */
    public void showMaskView(int doorCode, int orderId, boolean qrPayResult, int payType){
        // Needs a prior show, since it reads mCurrentDoor and mCurrentOrder. A success notice is
        // dropped unless both slot code and order id match; e.g. current slot 5 with order 1001
        // ignores a notice for slot 5 with order 1002. A failure notice (qrPayResult false) skips
        // both checks and just hides the mask.
        Log.i(TAG,"收到用户扫码成功通知2");
        // 如果支付成功，进行校验商品与当前是否相同
        if(qrPayResult&&mCurrentDoor.getCode()!=doorCode){
            return;
        }
        if(qrPayResult&&mCurrentOrder.getId()!=orderId){
            return;
        }
        // Picks the tip by payType: 1 gives the scan tip, 3 the fingerprint tip, and any other
        // value the card tip.
        if(payType==1){
            mTvMaskTips.setText(tips_wechat);
        }else if(payType==3){
            mTvMaskTips.setText(tips_finger);
        }else {
            mTvMaskTips.setText(tips_card);
        }
        mLayoutMask.setVisibility(qrPayResult?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void dismiss(boolean touchField){


        // Logs the display time in whole seconds, truncated: shown for 12.7 s gives 12700 / 1000 =
        // 12. Resetting both fields stops a second dismiss from logging again.
        if (mAdvertisementBean != null && mAdvShowTime> 0){
            int playTime = (int) ((System.currentTimeMillis() - mAdvShowTime) / 1000);
            DeviceDataFactory.saveAdPlayLog(mAdvertisementBean.getId(),playTime);
            mAdvertisementBean = null;
            mAdvShowTime = 0;
        }

        // The base dismiss runs after the ad log, so the logged time covers the whole time the
        // popup was open.
        super.dismiss(touchField);

    }

    /**
     * Returns the slot from the latest show or refreshShow, or null before any.
     */
    public MachineDoorBean getCurrentDoor() {
        return mCurrentDoor;
    }

    public OrderBean getCurrentOrder() {
        return mCurrentOrder;
    }

    /**
     * The customer scan countdown in milliseconds: 300000 ms is 300 s.
     */
    @Override
    public int getTimerMillisInFuture() {
        //客户扫码 倒计时时长 默认300s
        return 300000;
    }

    /**
     * Replaces any earlier listener; each call into it in this class checks for null.
     */
    public void setOnPopGoodsViewLogicListener(OnPopGoodsViewLogicListener listener){
        this.mOnPopGoodsViewLogicListener=listener;
    }
}
