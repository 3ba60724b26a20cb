/*
 * Receives Firebase Cloud Messaging callbacks and turns each message that carries a notification
 * payload into a local notification. It reads the title, the body and an optional image URL,
 * downloads the image synchronously with getBitmapfromUrl, and passes all three to
 * NotificationHelper.sendNotification. Token refreshes are saved in PnSP under "firebaseToken", so
 * other code can read the latest value. A private helper can also queue a PnWorker through
 * WorkManager.
 */
package com.pn.sdk.firebase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.workManagerPush.NotificationHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PnFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = "AlraLor PnFirebaseMessagingService";

    @Override
    public void onCreate() {
        super.onCreate();
        PnLog.d(TAG, " 推送服务：PnFirebaseMessagingService onCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PnLog.d(TAG, "From: " + remoteMessage.getFrom()
                + " Priority:"+ remoteMessage.getPriority());

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            String notifyTitle = remoteMessage.getNotification().getTitle();
            Bitmap notifyBmp = null;
            Uri url = remoteMessage.getNotification().getImageUrl();
            // The image is optional; without a URL, notifyBmp stays null and the notification is
            // sent without a picture.
            if(url != null) {
                String imageUrl = url.toString();
                // This blocks the callback until the download ends. A failed download yields null
                // rather than an exception, so the notification still goes out with text only.
                notifyBmp = getBitmapfromUrl(imageUrl);
                PnLog.d(TAG, "Message Notification imageUrl:" + imageUrl);
            }
            PnLog.d(TAG, "Message Notification notifyTitle: " + notifyTitle + "  Body: " + body);
            NotificationHelper.sendNotification(notifyTitle, body, notifyBmp);
        }
    }



    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        PnLog.d(TAG, "Firebase token update: " + token);
        // Each refresh overwrites the stored value, so only the latest token is kept.
        PnSP.put("firebaseToken", token);
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PnWorker.class)
                .build();
        // Uses the application-wide context in PnApplication.mPnApplication, so that field must
        // already be set when this runs.
        WorkManager.getInstance(PnApplication.mPnApplication).beginWith(work).enqueue();
    }

    private void handleNow() {
        PnLog.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }


    /**
     * Returns the decoded bitmap, or null when the URL is malformed, the connection or read fails,
     * or BitmapFactory cannot decode the bytes; every exception is caught here.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // The connection is released on success and failure alike; it is still null if new URL
            // or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
