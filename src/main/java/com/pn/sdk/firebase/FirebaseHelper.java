/*
 * Opens the system settings where the user can turn this app's notifications on, choosing the page
 * by API level.
 */
package com.pn.sdk.firebase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * Notification helpers for the push (fcm) feature.
 */
public class FirebaseHelper {

    private static final String TAG = "AlraLor FirebaseHelper";

    /**
     * 跳转到本应用的通知设置页面。API 26 以下没有该页面，改为打开应用详情页。
     */
    public static void goNotifactionSetting() {
        Context context = PnApplication.mPnApplication;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The notification page takes the package as an extra, while the details page below
            // takes it as a package: URI.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // Started from the Application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PnLog.d(TAG, "goNotifactionSetting: " + intent.getAction());
        // A device without the page only logs the failure, instead of letting the start crash the
        // caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PnLog.e(TAG, "goNotifactionSetting>> no settings page: " + e.getMessage());
        }
    }
}
