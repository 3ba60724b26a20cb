/*
 * Sends SDK logging through android.util.Log behind one static switch. isOutLog is a public
 * mutable flag that every internal method checks on each call. The *_out methods ignore it.
 */
package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK log. d/i/w/e/v and i_permission print only while isOutLog is on; the *_out forms report the
 * public API calls to the integrator and always print.
 */
public class PnLog {
    public static boolean isOutLog = false;

    public static void d(String tag, String msg) {
        // String.valueOf prints a null msg as "null" instead of passing null to Log.
        if (isOutLog) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isOutLog) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isOutLog) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isOutLog) Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (isOutLog) Log.v(tag, String.valueOf(msg));
    }

    /**
     * Prints exactly like i, under the same switch.
     */
    public static void i_permission(String tag, String msg) {
        if (isOutLog) Log.i(tag, String.valueOf(msg));
    }

    public static void d_out(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w_out(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e_out(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
