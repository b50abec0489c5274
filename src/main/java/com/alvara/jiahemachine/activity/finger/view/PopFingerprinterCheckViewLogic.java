/*
 * Identifies a finger against stored prints and reports the match. Each show resets the prompt and
 * placeholder image, then starts a search in the FingerprintUtil singleton, whose callback streams
 * status text and sensor images into the pop. A result closes the pop: a null record means no
 * match and only raises a toast, while a non-null record goes to the listener, if one was set
 * through the setter.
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

public class PopFingerprinterCheckViewLogic extends BasePopViewLogic {
    private static final String TAG = "PopFingerprinterCheckViewLogic";
    private ImageView mBtnBack, mIvFpImage;
    private TextView mTvFpMsg;
    private OnPopFingerprinterCheckViewLogicListener onPopFingerprinterCheckViewLogicListener;

    public PopFingerprinterCheckViewLogic(Context context, View parentView) {
        super(context, parentView);
        //填充布局
        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_fingerprinter_check, null);
        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);
        mTvFpMsg = mVPop.findViewById(R.id.tv_message);
        mIvFpImage = mVPop.findViewById(R.id.iv_fpimage);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back closes the pop at once, without waiting for a search result.
        if (v.getId() == R.id.btn_pop_back) {
            //直接隐藏pop
            dismiss(true);
        }
    }

    @Override
    public void show() {
        super.show();
        mIvFpImage.setImageResource(R.mipmap.finger);
        mTvFpMsg.setText("请将手指放在传感器上");
        FingerprintUtil.getInstance().searchFingerprinter(new FingerprintUtil.FingerprintUtilCallback() {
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
                // Dismissal comes first, so the pop closes whether or not a match was found.
                PopFingerprinterCheckViewLogic.this.dismiss(true);
                if (fingerDBInfo == null) {
                    //识别失败
                    Toast.makeText(mContext, "识别失败", Toast.LENGTH_SHORT).show();
                } else if (onPopFingerprinterCheckViewLogicListener != null) {
                    onPopFingerprinterCheckViewLogicListener.onReceiveSuccess(fingerDBInfo);
                }
            }
        });
    }

    @Override
    public int getTimerMillisInFuture() {
        // 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes.
        return 20 * 60 * 1000;
    }

    /**
     * Called only with a non-null record; failed searches never reach it.
     */
    public interface OnPopFingerprinterCheckViewLogicListener {
        void onReceiveSuccess(FingerDBInfo fingerDBInfo);
    }

    public void setOnPopFingerprinterCheckViewLogicListener(OnPopFingerprinterCheckViewLogicListener onPopFingerprinterCheckViewLogicListener) {
        this.onPopFingerprinterCheckViewLogicListener = onPopFingerprinterCheckViewLogicListener;
    }
}
