/*
 * Single static helper that moves a Runnable onto the Android main thread, where WebView calls
 * such as CallJsThread's must run.
 */
package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

public class JsUtils {

    /**
     * Posts r.run() to the main thread. Callers pass Thread objects too: they are run there, never
     * started.
     */
    public static void executeMain(Runnable r) {
        // The Runnable is queued, not run inline, so it executes after the caller returns even
        // when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
