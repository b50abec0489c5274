/*
 * Converts between px and dp with the display density from the context's resources; both
 * directions add 0.5 before truncating, which rounds positive values.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;

/**
 * Conversion between px and dp using the display density.
 */
public class DensityUtil {

    /**
     * px to dp, rounded to the nearest whole dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 31 px at density 2.0 gives 15.5, plus 0.5 is 16.0, truncated to 16 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * dp to px, rounded to the nearest whole pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 9 dp at density 1.5 gives 13.5, plus 0.5 is 14.0, so 14 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
