/*
 * Reads and writes plain clipboard text for callers on any thread, by posting the work to the
 * activity's UI thread. Reading is asynchronous: the text arrives through ClipboardCallback, on
 * the UI thread, after getClipboardText has already returned.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard text. Callers may be on any thread; the clipboard is used on the UI thread.
 */
public class ClipboardUtil {
    private static final String TAG = "AlraLor ClipboardUtil";

    public interface ClipboardCallback {
        void invoke(String clipboardData);
    }

    /**
     * Calls callback with the first clip as text, "" when the clipboard holds none.
     */
    public static void getClipboardText(final Activity activity, final ClipboardCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm.getPrimaryClip();
                String text = "";
                if (clip != null && clip.getItemCount() > 0) {
                    // coerceToText also produces text for URI or intent clips, so the callback
                    // always gets a String.
                    text = String.valueOf(clip.getItemAt(0).coerceToText(activity));
                }
                PnLog.d(TAG, "getClipboardText: " + text);
                callback.invoke(text);
            }
        });
    }

    public static void setClipboardText(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label "text" only describes the clip; it is not part of the copied content.
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
                PnLog.d(TAG, "setClipboardText: " + text);
            }
        });
    }
}
