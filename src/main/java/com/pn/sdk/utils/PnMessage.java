/*
 * Shows short toasts from any thread by posting them to the main looper, and can translate a key
 * first.
 */
package com.pn.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pn.sdk.application.PnApplication;

/**
 * Toasts. Callers may be on any thread; the toast is posted to the main thread.
 */
public class PnMessage {
    private static final String TAG = "AlraLor PnMessage";

    public static void showMessage(final String msg) {
        PnLog.d(TAG, "showMessage: " + msg);
        // A Toast has to be created on a thread with a looper, so each call posts to the main
        // looper instead of showing the toast on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used, so the toast does not depend on any activity
                // still being alive.
                Toast.makeText(PnApplication.mPnApplication, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the translation of key, or key itself when there is none.
     */
    public static void showMessageTranslate(String key) {
        showMessage(PnUtils.getTextTranslate(key));
    }

    /**
     * Shows the translation of key followed by the error code, e.g. "Please try again(13)".
     */
    public static void showMessageTranslate(String key, String code) {
        showMessage(PnUtils.getTextTranslate(key) + "(" + code + ")");
    }
}
