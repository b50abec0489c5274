/*
 * Calls the listener once five taps arrive, each less than one second after the last; static state
 * means every caller shares one count.
 */
package com.alvara.jiahemachine.common;

//多次点击监听类
public class ManyClickUtil {
    static int mCount = 1;
    static long mTime;
    static int mTotalClick = 5;

    public static void click(OnManyClickListener listener) {
        long nowTime = System.currentTimeMillis();
        // A gap of 1000 ms or more restarts the count at 1; after success it resets to 1, so the
        // next quick tap counts as the second tap of a new burst.
        if (nowTime - mTime < 1000) {
            mCount++;
        } else {
            mCount = 1;
        }
        mTime = nowTime;

        if (mCount >= mTotalClick) {
            if (listener != null) listener.success();
            mCount = 1;
        }
    }

    public interface OnManyClickListener {
        void success();
    }
}
