/*
 * Converts between dp and px using the display's density, and reads the screen height in pixels.
 */
package com.pn.sdk.ali;

import android.content.Context;

/**
 * Screen size helpers for the one-click login page. Conversions round to the nearest int.
 */
public class AppUtils {

    /**
     * px 转 dp
     */
    public static int px2dp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to nearest. With density 2.75, 100
        // px gives 36.86, which becomes 36.
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * dp 转 px
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // With density 2.75, 16 dp gives 44.0 + 0.5, which becomes 44.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 屏幕高度(px)
     */
    public static int getPhoneHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
