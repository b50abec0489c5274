/*
 * Enrolls a fingerprint through the FingerprintUtil singleton and shows the sensor's progress in a
 * pop. The show(int, boolean) overload resets the placeholder image and prompt, then starts
 * registration with a callback that writes status text and captured images into the pop. On
 * success it toasts a capture message, closes the pop and passes the record to the listener if one
 * was set. The back button closes the pop at any time.
 */
package com.alvara.jiahemachine.activity.finger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.common.FingerprintUtil;

/**
 * Pop that enrolls a fingerprint for a staffId and hands the result to an optional listener.
 */
public class PopFingerprinterRegViewLogic extends BasePopViewLogic {
    private static final String TAG = "PopFingerprinterRegViewLogic";
    private ImageView mBtnBack, mIvFpImage;
    private TextView mTvFpMsg;
    private OnPopFingerprinterRegViewLogicListener onPopFingerprinterRegViewLogicListener;

    public PopFingerprinterRegViewLogic(Context context, View parentView) {
        super(context, parentView);
        //填充布局
        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_fingerprinter_reg, null);
        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);
        mTvFpMsg = mVPop.findViewById(R.id.tv_message);
        mIvFpImage = mVPop.findViewById(R.id.iv_fpimage);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_pop_back) {
            //直接隐藏pop
            dismiss(true);
        }
    }

    /**
     * Overload, not an override: in this class only this method starts enrollment. staffId and
     * isCreate go unchanged to registerFingerprinter.
     */
    public void show(int staffId, boolean isCreate) {
        super.show();
        mIvFpImage.setImageResource(R.mipmap.finger);
        mTvFpMsg.setText("请将手指放在传感器上");
        FingerprintUtil.getInstance().registerFingerprinter(new FingerprintUtil.FingerprintUtilCallback() {
                @Override
                public void receiveMessage(String message) {
                    mTvFpMsg.setText(message);
                }

                @Override
                public void receiveBitmap(Bitmap bitmap) {
                    mIvFpImage.setImageBitmap(bitmap);
                }

                @Override
                public void receiveSuccess(FingerDBInfo fingerDBInfo) {
                    // Unlike the identification pop, no null check is made here: the toast,
                    // dismissal and listener call all happen for whatever record arrives.
                    Toast.makeText(mContext, "指纹采集成功", Toast.LENGTH_SHORT).show();
                    PopFingerprinterRegViewLogic.this.dismiss(true);
                    // The listener is optional; without one, success only shows the toast and
                    // closes the pop.
                    if (onPopFingerprinterRegViewLogicListener != null) {
                        onPopFingerprinterRegViewLogicListener.onReceiveSuccess(fingerDBInfo);
                    }
                }
            }, staffId, isCreate
        );
    }

    @Override
    public int getTimerMillisInFuture() {
        // 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes.
        return 20 * 60 * 1000;
    }

    /**
     * Receives the record from receiveSuccess after the pop has been dismissed.
     */
    public interface OnPopFingerprinterRegViewLogicListener {
        void onReceiveSuccess(FingerDBInfo fingerDBInfo);
    }

    public void setOnPopFingerprinterRegViewLogicListener(OnPopFingerprinterRegViewLogicListener onPopFingerprinterRegViewLogicListener) {
        this.onPopFingerprinterRegViewLogicListener = onPopFingerprinterRegViewLogicListener;
    }
}
