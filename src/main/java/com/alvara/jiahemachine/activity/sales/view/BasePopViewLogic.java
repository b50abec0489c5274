/*
 * Base for full-screen popups that close themselves after a period without touch. A subclass
 * inflates mVPop and supplies the timeout through getTimerMillisInFuture. show opens a new
 * CommonPopupWindow over mView, starts the countdown and broadcasts a show action. When the
 * countdown finishes it calls dismiss(true), which closes the window and broadcasts a dismiss
 * action. Touches on the popup hold the countdown, and refreshShow restarts it.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvara.jiahemachine.common.CommonPopupWindow;
import com.alvara.jiahemachine.common.TouchCountTimerUtil;

public abstract class BasePopViewLogic implements View.OnClickListener {


    private static final String TAG = "BasePopViewLogic";

    public Context mContext;
    public CommonPopupWindow mPopupWindow;
    public View mView;
    public View mVPop;
    private TouchCountTimerUtil mTouchCountTimerUtil;

    public BasePopViewLogic(Context context, View view) {
        mContext = context;
        mView = view;

        // getTimerMillisInFuture is called here, before the subclass constructor body runs, so its
        // result must not depend on subclass fields. The 1000 ms tick interval has no effect
        // because onTimerTick is empty.
        mTouchCountTimerUtil = new TouchCountTimerUtil(
                getTimerMillisInFuture(), 1000);
        mTouchCountTimerUtil.setOnTouchTimerUtilListener(new TouchCountTimerUtil.OnTouchTimerUtilListener() {
            @Override
            public void onTimerTick(long millisUntilFinished) {
            }

            @Override
            public void onTimerFinish() {
                dismiss(true);
            }
        });
    }

    public boolean isShowing() {
        if (mPopupWindow == null) return false;
        return mPopupWindow.isShowing();
    }

    /**
     * Passing true also broadcasts the dismiss action; passing false closes the window without any
     * broadcast.
     */
    public void dismiss(boolean touchField) {
        if (mPopupWindow == null) return;
        mTouchCountTimerUtil.cancel();
        mPopupWindow.dismiss();
        // sendBroadCast
        if (touchField) {
            Intent intent = new Intent("com.alvara.jiahe.action.local_pop_dismiss");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Resets the countdown to its full length without reopening the window.
     */
    public void refreshShow() {
        mTouchCountTimerUtil.cancel();
        mTouchCountTimerUtil.start();
    }

    public void show() {
        // Stops any countdown still running from an earlier show before a new window replaces
        // mPopupWindow.
        mTouchCountTimerUtil.cancel();

        mPopupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(mVPop)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .create();
        mPopupWindow.showAtLocation(mView, Gravity.TOP, 0, 0);

        mTouchCountTimerUtil.start();
        mVPop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any event other than ACTION_UP or ACTION_CANCEL stops the countdown, and the end
                // of the gesture restarts it at full length. The popup therefore never times out
                // while it is being pressed. All touches are consumed.
                if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                  mTouchCountTimerUtil.cancel();
                } else {
                    mTouchCountTimerUtil.start();
                }
                return true;
            }
        });

        // sendBroadCast
        Intent intent = new Intent("com.alvara.jiahe.action.local_pop_show");
        mContext.sendBroadcast(intent);
    }

    /**
     * Does nothing; subclasses call it first and then handle their own view ids.
     */
    @Override
    public void onClick(View view) {

    }

    public abstract int getTimerMillisInFuture();


}
