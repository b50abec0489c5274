/*
 * Admin settings popup that shows a QR code image and an on-screen digit keypad for typing a
 * password. show opens the popup, clears the fields and loads the QR image from a URL through
 * Glide. Digit keys append to the password field, the delete key removes the last character, and
 * submit passes non-empty text to the listener. A tap on the mask is only reported to the
 * listener. refresh reloads the QR image, restarts the five-minute countdown from the base class
 * and hides the mask.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alvara.jiahemachine.R;

public class PopAdminSettingViewLogic extends BasePopViewLogic {

    private static final String TAG = "PopAdminSettingView";
    private Bitmap mBitmapQrCode;


    private ImageView mIvQrCode;
    private ImageView mBtnBack;
    private LinearLayout mLayoutMask;
    private EditText mEtAdminPwd;


    private OnPopAdminSettingViewLogicListener mOnPopAdminSettingViewLogicListener;

    public PopAdminSettingViewLogic(Context context, View view) {
        super(context, view);
        // The popup view is inflated here because the base show() uses mVPop, so it has to exist
        // before show is called.
        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_admin_setting, null);

        mLayoutMask  = mVPop.findViewById(R.id.layout_pop_mask);
        mLayoutMask.setOnClickListener(this::onClick);

        mIvQrCode = mVPop.findViewById(R.id.iv_pop_admin_qrcode);

        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mEtAdminPwd = mVPop.findViewById(R.id.et_pop_admin_pwd);


        // All twelve keypad keys share one onClick, which tells them apart by view id.
        mVPop.findViewById(R.id.tv_pop_admin_0).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_1).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_2).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_3).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_4).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_5).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_6).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_7).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_8).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_9).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_del).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_submit).setOnClickListener(this::onClick);

    }

    public void show(String url) {
        super.show();
        // Clearing after super.show() means each opening starts with an empty password, no old QR
        // image and the mask hidden.
        clearViewData();
        Glide.with(mContext).load(url).into(mIvQrCode);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_pop_back) {
            dismiss(true);
        }
        if (view.getId() == R.id.layout_pop_mask) {
            if(mOnPopAdminSettingViewLogicListener != null) {
                mOnPopAdminSettingViewLogicListener.onMaskClick();
            }
        }
        // Each digit key appends its digit to the current text, e.g. "12" followed by key 3 gives
        // "123".
        if (view.getId() == R.id.tv_pop_admin_0) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "0";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_1) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "1";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_2) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "2";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_3) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "3";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_4) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "4";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_5) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "5";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_6) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "6";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_7) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "7";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_8) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "8";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_9) {
            String pwd = mEtAdminPwd.getText().toString();
            pwd = pwd + "9";
            mEtAdminPwd.setText(pwd);
        }
        if (view.getId() == R.id.tv_pop_admin_del) {
            String pwd = mEtAdminPwd.getText().toString();
            // With zero or one character the field just becomes empty; the return also skips the
            // log line below.
            if (pwd.isEmpty() || pwd.length() == 1) {
                mEtAdminPwd.setText("");
                return;
            }
            // Drops the last character, e.g. "123" becomes "12".
            pwd = pwd.substring(0, pwd.length() - 1);
            mEtAdminPwd.setText(pwd);
            Log.e(TAG, "mEtAdminPwd length:" + pwd.length());
        }
        if (view.getId() == R.id.tv_pop_admin_submit) {
            String pwd = mEtAdminPwd.getText().toString();
            // An empty password only shows a toast, and the listener is not called.
            if (pwd.isEmpty()) {
                Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if(mOnPopAdminSettingViewLogicListener != null) {
                mOnPopAdminSettingViewLogicListener.onAdminPwdSubmit(pwd);
            }
        }
    }

    private void clearViewData() {
        if (mBitmapQrCode != null) {
            mBitmapQrCode.recycle();
            mBitmapQrCode = null;
        }
        mIvQrCode.setImageBitmap(null);
        mLayoutMask.setVisibility(View.INVISIBLE);
        mEtAdminPwd.setText("");
    }

    /**
     * Unlike show, this leaves the typed password in place; it only restarts the countdown, swaps
     * the image and hides the mask.
     */
    public void refresh(String url) {
        super.refreshShow();
        Glide.with(mContext).load(url).into(mIvQrCode);
        showMaskView(false);
    }

    /**
     * true makes the mask visible and false hides it; INVISIBLE keeps the mask's space in the
     * layout.
     */
    public void showMaskView(boolean isSuccess) {
        mLayoutMask.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE );
    }

    @Override
    public int getTimerMillisInFuture() {
        // 5 × 60 × 1000 = 300000 ms, so the popup closes after five minutes without a touch.
        return 5 * 60 * 1000;
    }

    /**
     * Callbacks for a submitted non-empty password and for a tap on the mask layer.
     */
    public interface OnPopAdminSettingViewLogicListener {
        void onAdminPwdSubmit(String adminPwd);

        void onMaskClick();
    }

    public void setOnPopAdminSettingViewLogicListener(OnPopAdminSettingViewLogicListener listener) {
        mOnPopAdminSettingViewLogicListener = listener;
    }
}
