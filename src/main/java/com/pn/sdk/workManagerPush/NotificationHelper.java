/*
 * Builds and posts a high-priority notification on one shared channel: an optional big picture, an
 * icon read from manifest meta-data, and a tap that opens the app's launch activity. Everything is
 * static and runs through the application context held in PnApplication, so that field must be set
 * before any call. Both FCM handling and WorkManagerHelper.NotificationWorker call
 * sendNotification, which is the only entry point.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * Posts local notifications, for FCM messages and for the notifications scheduled by
 * WorkManagerHelper. Tapping one opens the game's launch activity.
 */
public class NotificationHelper {

    private static final String TAG = "AlraLor NotificationHelper";
    private static final String CHANNEL_ID = "pn_notification";

    /**
     * 发送通知
     *
     * @param title 标题
     * @param body  内容
     * @param image 大图，可为 null
     */
    public static void sendNotification(String title, String body, Bitmap image) {
        // The static application context is used, so no Activity is needed and this also works
        // from a background worker.
        Context context = PnApplication.mPnApplication;
        PnLog.d(TAG, "sendNotification title: " + title + " body: " + body + " image: " + (image != null));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that the channel id passed to the
        // builder is ignored and the priority set on the builder applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again changes nothing.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (image != null) {
            builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }

        // Null when the package declares no launcher activity. The notification is still posted,
        // but with no content intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one
            // PendingIntent, each call refreshing it with the current launch intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23, and apps targeting API 31 or higher must
                // state mutability or getActivity throws.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
        } else {
            PnLog.w(TAG, "sendNotification>> no launch intent, notification opens nothing");
        }

        // A new id per call, so one notification does not replace another.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * The FCM default notification icon from the manifest meta-data, else the app icon.
     */
    private static int getSmallIcon(Context context) {
        try {
            // GET_META_DATA is needed, or metaData comes back null even when the manifest declares
            // entries.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key, so 0 stands for "not declared" and sends
            // control to the fallback below.
            int icon = appInfo.metaData == null ? 0 : appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            if (icon != 0) {
                return icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the meta-data is absent or zero, or when the lookup threw. The app's own
        // launcher icon is used.
        return context.getApplicationInfo().icon;
    }
}
