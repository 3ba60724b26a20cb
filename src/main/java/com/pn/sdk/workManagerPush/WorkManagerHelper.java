/*
 * Schedules one-shot local notifications through WorkManager and cancels them by id or all at
 * once. The three workEnqueue overloads funnel into the delay form: a datetime string becomes a
 * Date, and a Date becomes a delay from now. The delay form builds a tagged OneTimeWorkRequest
 * whose input Data carries only the title and text. When the delay elapses, WorkManager runs
 * NotificationWorker, which hands that title and text to NotificationHelper. WorkManager persists
 * queued work, so the schedule survives process death, and all calls use the application context
 * from PnApplication.
 */
package com.pn.sdk.workManagerPush;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Local notifications scheduled with WorkManager. Each notification id is one unique work, so
 * setting an id again replaces the pending one. A time already past fires at once.
 */
public class WorkManagerHelper {

    private static final String TAG = "AlraLor WorkManagerHelper";
    /**
     * Tag on every local notification work, used to remove them all.
     */
    private static final String WORK_TAG = "pn_local_notification";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";

    /**
     * 添加本地通知
     *
     * @param notificationId 标识此通知的id
     * @param delayMillis    多少毫秒后推送
     * @param title          标题
     * @param text           内容
     * @param notifyInfo     扩展信息（只记录日志）
     */
    public static void workEnqueue(String notificationId, long delayMillis, String title, String text, Map notifyInfo) {
        PnLog.d(TAG, "workEnqueue id: " + notificationId + " delayMillis: " + delayMillis + " title: " + title
                + " text: " + text + " notifyInfo: " + notifyInfo);
        // Only title and text are stored. notifyInfo never reaches the worker, so anything in it
        // is lost once this method returns.
        Data data = new Data.Builder()
                .putString(KEY_TITLE, title)
                .putString(KEY_TEXT, text)
                .build();
        // A negative delay, meaning a time already past, is clamped to 0 so the work runs as soon
        // as WorkManager allows.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(Math.max(delayMillis, 0), TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(WORK_TAG)
                .build();
        // The notification id is the unique work name. With REPLACE, enqueuing the same id again
        // cancels the pending request and keeps only the new one.
        WorkManager.getInstance(PnApplication.mPnApplication)
                .enqueueUniqueWork(notificationId, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * 添加本地通知，在指定时间点推送
     */
    public static void workEnqueue(String notificationId, Date date, String title, String text, Map notifyInfo) {
        // Delay is the target time minus now, for example a date 60000 ms ahead gives 60000. A
        // past date gives a negative value, which the delay overload clamps.
        workEnqueue(notificationId, date.getTime() - System.currentTimeMillis(), title, text, notifyInfo);
    }

    /**
     * 添加本地通知，时间点来自页面：时间戳（10 位为秒，更长为毫秒）或 "yyyy-MM-dd HH:mm:ss"（本地时区）。
     */
    public static void workEnqueue(String notificationId, String datetime, String title, String text, Map notifyInfo) {
        Date date;
        // isDigitsOnly accepts only the characters 0 to 9, so a signed or decimal number falls
        // through to the pattern parse below.
        if (!TextUtils.isEmpty(datetime) && TextUtils.isDigitsOnly(datetime)) {
            long time = Long.parseLong(datetime);
            // A string of up to 10 digits counts as seconds, for example "1000000000" becomes
            // 1000000000000 ms. A longer one is taken as milliseconds unchanged. A digit string
            // beyond the long range makes parseLong throw NumberFormatException, which is not
            // caught here.
            date = new Date(datetime.length() <= 10 ? time * 1000 : time);
        } else {
            try {
                // SimpleDateFormat uses the device's default time zone, so the same string fires
                // at different absolute times on devices in different zones. Locale.US only fixes
                // how the digits are read.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetime);
            } catch (ParseException e) {
                // An unreadable string schedules nothing and leaves any work already queued under
                // this id in place.
                PnLog.e(TAG, "workEnqueue>> unreadable datetime: " + datetime + ", not set!");
                return;
            }
        }
        workEnqueue(notificationId, date, title, text, notifyInfo);
    }

    /**
     * 删除本地通知
     *
     * @param notificationIds 通知的标识id列表，null 删除全部
     */
    public static void deleteWork(List<String> notificationIds) {
        PnLog.d(TAG, "deleteWork: " + notificationIds);
        WorkManager workManager = WorkManager.getInstance(PnApplication.mPnApplication);
        // Null cancels every notification carrying WORK_TAG. An empty list cancels nothing.
        if (notificationIds == null) {
            workManager.cancelAllWorkByTag(WORK_TAG);
            return;
        }
        for (String id : notificationIds) {
            // An id with no queued work is a no-op for WorkManager.
            workManager.cancelUniqueWork(id);
        }
    }

    /**
     * Posts the scheduled notification when its time comes.
     */
    public static class NotificationWorker extends Worker {

        public NotificationWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            PnLog.d(TAG, "NotificationWorker doWork, tags: " + getTags());
            // There is no image, so the notification shows no large icon and no big-picture style.
            // A missing key in the input Data gives a null title or text.
            NotificationHelper.sendNotification(getInputData().getString(KEY_TITLE), getInputData().getString(KEY_TEXT), null);
            // Always reports success, so WorkManager never retries, even if posting the
            // notification did nothing.
            return Result.success();
        }
    }
}
