/*
 * Keeps at most one CountDownTimer alive at a time. start replaces any running timer with a new
 * one of the configured length and interval, cancel stops and forgets it, and the listener
 * receives every tick and the end. mCountDownTimer always points at the only timer whose callbacks
 * count.
 */
package com.alvara.jiahemachine.common;

import android.os.CountDownTimer;

/**
 * Inactivity countdown built on {@link CountDownTimer}. Every start() runs a fresh countdown of
 * the full length, so a touch can restart it with cancel() then start(). Callbacks come on the
 * thread that called start() (the main thread in this app).
 */
public class TouchCountTimerUtil {

    private final long mMillisInFuture;
    private final long mCountDownInterval;
    /**
     * The live timer, or null when none is running; onFinish clears it, so a later cancel() does
     * nothing.
     */
    private CountDownTimer mCountDownTimer;
    private OnTouchTimerUtilListener mOnTouchTimerUtilListener;

    public TouchCountTimerUtil(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountDownInterval = countDownInterval;
    }

    public void setOnTouchTimerUtilListener(OnTouchTimerUtilListener listener) {
        mOnTouchTimerUtilListener = listener;
    }

    /**
     * Starts the countdown from its full length. A countdown that is still running is cancelled
     * first, so calling start() repeatedly never leaves two countdowns running.
     */
    public void start() {
        cancel();
        mCountDownTimer = new CountDownTimer(mMillisInFuture, mCountDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The identity check drops callbacks from a timer that start or cancel has already
                // replaced or cleared.
                if (mCountDownTimer != this) {
                    return;
                }
                if (mOnTouchTimerUtilListener != null) {
                    mOnTouchTimerUtilListener.onTimerTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (mCountDownTimer != this) {
                    return;
                }
                // Cleared before the listener runs; clearing it afterwards would wipe out a timer
                // the listener had just started with start().
                mCountDownTimer = null;
                if (mOnTouchTimerUtilListener != null) {
                    mOnTouchTimerUtilListener.onTimerFinish();
                }
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Stops the countdown without calling onTimerFinish. Safe to call when nothing is running.
     */
    public void cancel() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    public interface OnTouchTimerUtilListener {
        void onTimerTick(long millisUntilFinished);

        void onTimerFinish();
    }
}
