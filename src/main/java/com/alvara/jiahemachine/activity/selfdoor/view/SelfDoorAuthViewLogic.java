/*
 * Shows an authentication popup for an action code: a title chosen from the code, a QR image
 * loaded from a URL with Glide, and, when the fingerprint module starts, a fingerprint search
 * whose match goes to the listener. show() opens the popup from a cleared state and starts the
 * search. refresh() updates the title and image on a popup that is already open and hides the
 * mask, but it does not restart the search or change the tips. Back and mask clicks are forwarded
 * to the listener, the mask click together with the stored action code that getActionFlag also
 * returns.
 */
package com.alvara.jiahemachine.activity.selfdoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.common.FingerprintUtil;

public class SelfDoorAuthViewLogic extends BasePopViewLogic {

    private static final String TAG = "SelfDoorAuthViewLogic";

    private ImageView mBtnBack;

    private TextView mTvTitle;

    private TextView mTvAuthTips;

    private ImageView mIvQrCode;

    private Bitmap mBitmapQrCode;

    /**
     * Code from the last show or refresh call. It is null before the first one.
     */
    private String mActionFlag = null;

    private String tips_wechat = "扫码成功，请在小程序上完成支付";

    private String tips_card = "刷卡成功，请在等待返回支付结果";

    private OnSelfDoorAuthViewCallBackListener mOnSelfDoorAuthViewCallBackListener;

    /**
     * Overlay hidden by clearViewData and refresh and shown through showMaskView(true). Clicks on
     * it report mActionFlag.
     */
    private LinearLayout mLayoutMask;

    public SelfDoorAuthViewLogic(Context context, View layoutMainView) {
        super(context, layoutMainView);

        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_selfdoor_auth, null);
        mLayoutMask = mVPop.findViewById(R.id.layout_pop_mask);
        mLayoutMask.setOnClickListener(this::onClick);

        mIvQrCode = mVPop.findViewById(R.id.iv_pop_pickup_qrcode);

        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mTvTitle = mVPop.findViewById(R.id.tv_pop_title);

        mTvAuthTips = mVPop.findViewById(R.id.tv_pop_auth_tips);
    }

    /**
     * Calls equals on actionFlag, so it must not be null. The base show runs before the views are
     * cleared.
     */
    public void show(String url, String actionFlag) {
        super.show();
        clearViewData();

        this.mActionFlag = actionFlag;

        // Each known code selects a fixed title. Any other code leaves the title empty.
        if (actionFlag.equals("11")) {
            mTvTitle.setText("专柜存入");
        } else if (actionFlag.equals("12")) {
            mTvTitle.setText("专柜取刀");
        } else if (actionFlag.equals("21")) {
            mTvTitle.setText("还刀");
        } else if (actionFlag.equals("22")) {
            mTvTitle.setText("借刀");
        } else if (actionFlag.equals("31")) {
            mTvTitle.setText("临时柜存入");
        } else if (actionFlag.equals("32")) {
            mTvTitle.setText("临时柜取出");
        } else if (actionFlag.equals("41")) {
            mTvTitle.setText("报废刀具");
        } else if (actionFlag.equals("42")) {
            mTvTitle.setText("报废收刀");
        } else if (actionFlag.equals("50")) {
            mTvTitle.setText("货道管理");
        } else if (actionFlag.equals("60")) {
            mTvTitle.setText("员工管理");
        } else {
            mTvTitle.setText("");
        }

        // Glide loads the image asynchronously. clearViewData has already blanked the view, so the
        // previous image is not left in place.
        Glide.with(mContext).load(url).into(mIvQrCode);

        // Fall back to QR code / card only when the fingerprint module cannot be used
        try {
            // A false result and an exception end the same way: fallback tips are shown and no
            // search is started.
            if (FingerprintUtil.getInstance().fpmInit()) {
                mTvAuthTips.setText("请用微信扫码、刷实体卡、指纹识别");
                FingerprintUtil.getInstance().searchFingerprinter(new FingerprintUtil.FingerprintUtilCallback() {
                    @Override
                    public void receiveMessage(String msg) {
                        // Each message from the search is shown as a short toast.
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void receiveBitmap(Bitmap bitmap) {

                    }

                    @Override
                    public void receiveSuccess(FingerDBInfo fingerDBInfo) {
                        // The popup does not dismiss itself on a match. Only the listener, if one
                        // is set, is told.
                        if (mOnSelfDoorAuthViewCallBackListener != null) {
                            mOnSelfDoorAuthViewCallBackListener.onFingerSuccess(fingerDBInfo);
                        }
                    }
                });

            } else {
                mTvAuthTips.setText("请用微信扫码或刷实体卡");
            }
        } catch (Exception e) {
            mTvAuthTips.setText("请用微信扫码或刷实体卡");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The listener is notified before the popup is dismissed.
        if (v.getId() == R.id.btn_pop_back) {
            if (mOnSelfDoorAuthViewCallBackListener != null) {
                mOnSelfDoorAuthViewCallBackListener.onPopDismiss();
            }

            dismiss(true);
        }

        // A mask click does not dismiss the popup. It only passes the current action code on.
        if (v.getId() == R.id.layout_pop_mask) {
            if (mOnSelfDoorAuthViewCallBackListener != null) {
                mOnSelfDoorAuthViewCallBackListener.onMaskClick(mActionFlag);
            }
        }
    }

    /**
     * Recycles the held bitmap, if any, before dropping it. INVISIBLE hides the mask but keeps its
     * space in the layout.
     */
    private void clearViewData() {


        if (mBitmapQrCode != null) {
            mBitmapQrCode.recycle();
            mBitmapQrCode = null;
        }

        mIvQrCode.setImageBitmap(null);

        mLayoutMask.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses refreshShow instead of show and skips clearViewData, so the previous image stays until
     * Glide replaces it. The title mapping is the same as in show.
     */
    public void refresh(String url, String actionFlag) {
        super.refreshShow();

        this.mActionFlag = actionFlag;

        if (actionFlag.equals("11")) {
            mTvTitle.setText("专柜存入");
        } else if (actionFlag.equals("12")) {
            mTvTitle.setText("专柜取刀");
        } else if (actionFlag.equals("21")) {
            mTvTitle.setText("还刀");
        } else if (actionFlag.equals("22")) {
            mTvTitle.setText("借刀");
        } else if (actionFlag.equals("31")) {
            mTvTitle.setText("临时柜存入");
        } else if (actionFlag.equals("32")) {
            mTvTitle.setText("临时柜取出");
        } else if (actionFlag.equals("41")) {
            mTvTitle.setText("报废刀具");
        } else if (actionFlag.equals("42")) {
            mTvTitle.setText("报废收刀");
        } else if (actionFlag.equals("50")) {
            mTvTitle.setText("货道管理");
        } else if (actionFlag.equals("60")) {
            mTvTitle.setText("员工管理");
        } else {
            mTvTitle.setText("");
        }

        Glide.with(mContext).load(url).into(mIvQrCode);

        // Each refresh ends with the mask hidden.
        showMaskView(false);
    }

    /**
     * true shows the mask. false makes it INVISIBLE rather than GONE.
     */
    public void showMaskView(boolean flag) {
        mLayoutMask.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    public String getActionFlag() {
        return mActionFlag;
    }

    @Override
    public int getTimerMillisInFuture() {
        // 1000 × 60 × 5 = 300000 ms, which is five minutes, used as the base class's timer length.
        return 1000 * 60 * 5;
    }

    public void setOnSelfDoorAuthViewCallBackListener(OnSelfDoorAuthViewCallBackListener onSelfDoorAuthViewCallBackListener) {
        this.mOnSelfDoorAuthViewCallBackListener = onSelfDoorAuthViewCallBackListener;
    }

    /**
     * onMaskClick receives the action code that was stored when the mask was clicked.
     */
    public interface OnSelfDoorAuthViewCallBackListener {
        void onPopDismiss();

        void onMaskClick(String actionFlag);

        void onFingerSuccess(FingerDBInfo fingerDBInfo);
    }
}
