/*
 * Stores the context's display metrics at init and logs the screen size and density.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics taken once for the SDK's layouts.
 */
public class PnLayout {
    private static final String TAG = "AlraLor PnLayout";
    private static DisplayMetrics displayMetrics;

    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        PnLog.d(TAG, "init: " + displayMetrics.widthPixels + "*" + displayMetrics.heightPixels + " density " + displayMetrics.density);
    }
}
