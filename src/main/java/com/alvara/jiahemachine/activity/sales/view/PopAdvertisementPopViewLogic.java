/*
 * Full-screen advertisement popup whose playback is run by PopScreenAdvLogic on the
 * ScreenSaverView from its layout. Unlike the BasePopViewLogic popups it has no countdown. show
 * notifies the listener, opens a new window over mView and starts playback. The end of any touch
 * on the popup calls dismiss, which pauses playback, notifies the listener, broadcasts the dismiss
 * action and then closes the window.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sjl.screensaver.ScreenSaverView;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.logic.PopScreenAdvLogic;
import com.alvara.jiahemachine.common.CommonPopupWindow;

public class PopAdvertisementPopViewLogic {

    private static final String TAG = "AdvertisementPopViewLogic";

    private PopScreenAdvLogic mPopScreenAdvLogic;

    public Context mContext;
    public CommonPopupWindow mPopupWindow;
    public View mView;
    public View mVPop;

    private ScreenSaverView mScreenView;
    private OnPopAdvertisementPopViewLogicListener mOnPopAdvertisementPopViewLogicListener;

    public PopAdvertisementPopViewLogic(Context context, View view) {
        mContext = context;
        mView = view;

        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_advertisement, null);

        mScreenView = mVPop.findViewById(R.id.pop_adv_screen);

        // The ad logic is built once and reused, so each show and dismiss resumes and pauses the
        // same playback.
        mPopScreenAdvLogic = new PopScreenAdvLogic(mContext, mScreenView);
    }

    public boolean isShowing() {
        if (mPopupWindow == null) return false;
        return mPopupWindow.isShowing();
    }

    /**
     * Returns early if show has never run; otherwise it pauses playback before the listener and
     * the broadcast, and closes the window last.
     */
    public void dismiss() {
        if (mPopupWindow == null)
            return;

        mPopScreenAdvLogic.pause();
        if (mOnPopAdvertisementPopViewLogicListener != null) {
            mOnPopAdvertisementPopViewLogicListener.onViewDismiss();
        }
        Intent intent = new Intent("com.alvara.jiahe.action.local_pop_dismiss");
        mContext.sendBroadcast(intent);
        mPopupWindow.dismiss();
    }

    public void show() {
        if (mOnPopAdvertisementPopViewLogicListener != null) {
            mOnPopAdvertisementPopViewLogicListener.onViewShow();
        }
        mPopupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(mVPop)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .create();
        mPopupWindow.showAtLocation(mView, Gravity.TOP, 0, 0);
        mVPop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the end of a touch dismisses, and returning true consumes every event, so
                // the touch does not reach views behind the popup.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        mPopScreenAdvLogic.play();
    }

    /**
     * Passes the refresh to the ad logic; it does not open the window.
     */
    public void refreshAdvertisement() {
        mPopScreenAdvLogic.refresh();
    }

    public interface OnPopAdvertisementPopViewLogicListener {
        void onViewDismiss();

        void onViewShow();
    }

    public void setOnPopAdvertisementPopViewLogicListener(OnPopAdvertisementPopViewLogicListener listener) {
        mOnPopAdvertisementPopViewLogicListener = listener;
    }
}
