/*
 * Sets up Alibaba cloud push from the alipush_id and alipush_secret config values.
 * initCloudChannel checks that both values are set, creates the "ALI" notification channel and
 * initializes PushServiceFactory with the static PnApplication instance. It registers the device
 * only when PnUtils.isCN() is false. registerPush is public, repeats the config check, stores the
 * device id under "oneToken" once registration succeeds and applies a small notification icon
 * taken from manifest meta-data. Both entry points catch Throwable, so any failure is logged and
 * never reaches the caller.
 */
package com.pn.sdk.ali.cloud;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

public class AliCloudHelper {

    private static final String TAG = "AlraLor AliCloudHelper";

    public static void initCloudChannel(Context context) {
        PnLog.d(TAG, "\u521d\u59cb\u5316\u963f\u91cc\u63a8\u9001...");
        try {
            // When either value is empty, the method returns before a channel is created or push
            // is initialized.
            if(!isConfig()){
                return;
            }
            String id = PnConfigParameterUtil.getConfig("alipush_id");
            String secret = PnConfigParameterUtil.getConfig("alipush_secret");
            createNotificationChannel(context);
            // The static application instance is passed here rather than the context argument,
            // which is used only for the notification channel.
            PushServiceFactory.init(new PushInitConfig.Builder().application(PnApplication.mPnApplication).appKey(id).appSecret(secret).build());
            // When isCN() is true, push is initialized but nothing in this method registers it;
            // that is left to a separate registerPush call.
            if (!PnUtils.isCN()) {
                PnLog.d(TAG, "\u56fd\u9645\u7248\uff0c\u6ce8\u518c\u963f\u91cc\u63a8\u9001..\u56fd\u9645\u7248\u4e0d\u5e94\u6709\u963f\u91cc\u63a8\u9001\uff0c\u8fd9\u91cc\u53ea\u662f\u4e3a\u4e86\u9632\u6b62\u7279\u6b8a\u9700\u6c42\uff0c\u56fd\u9645\u7248\u4f7f\u7528\u963f\u91cc\u63a8\u9001");
                registerPush();
            }
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as push library classes missing at
            // runtime, so startup continues without push.
            PnLog.e(TAG, "\u521d\u59cb\u5316\u963f\u91cc\u63a8\u9001>>\u5931\u8d25\uff01\u68c0\u67e5\u662f\u5426\u7f3a\u5c11\u5305\uff01");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when both alipush_id and alipush_secret are non-empty; a null value counts
     * as empty for TextUtils.isEmpty.
     */
    private static boolean isConfig() {
        String id = PnConfigParameterUtil.getConfig("alipush_id");
        String secret = PnConfigParameterUtil.getConfig("alipush_secret");
        // The id is logged in full, but for the secret only whether it is set.
        PnLog.d(TAG, "AlipushId: " + id + ", AlipushSecret set: " + !TextUtils.isEmpty(secret));
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(secret)) {
            PnLog.w(TAG, "\u6ca1\u6709\u914d\u7f6e\uff0c\u7ed3\u675f\uff01");
            return false;
        }
        return true;
    }

    public static void registerPush(){
        try {
            PnLog.d(TAG, "\u6ce8\u518c\u963f\u91cc\u63a8\u9001...");
            // The check is repeated because registerPush can be called without initCloudChannel.
            if(!isConfig()){
                return;
            }

            final CloudPushService pushService = PushServiceFactory.getCloudPushService();

            // Registration is asynchronous, so the icon lookup below runs before either callback
            // fires.
            pushService.register(PnApplication.mPnApplication, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    PnLog.d(TAG, "\u6ce8\u518c\u963f\u91cc\u63a8\u9001success\uff01");
                    // The device id is read from the service only after registration succeeds, and
                    // is saved under the "oneToken" key.
                    PnSP.put("oneToken",pushService.getDeviceId());
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    PnLog.e(TAG, "\u6ce8\u518c\u963f\u91cc\u63a8\u9001failed! errorcode:" + errorCode + ", errorMessage:" + errorMessage);
                }
            });
            // -1 marks that no icon was found, and is also the default passed to getInt.
            int iconResource=-1;
            try {
                ApplicationInfo appInfo = PnApplication.mPnApplication.getPackageManager().getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // The icon comes from the meta-data key also used as Firebase Messaging's
                    // default notification icon, so one manifest entry serves both.
                    iconResource = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon",-1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The push service's own small icon is left unchanged unless the meta-data entry
            // exists.
            if (iconResource!=-1){
                PnLog.d(TAG, "\u6ce8\u518c\u963f\u91cc\u63a8\u9001iconResource");
                pushService.setNotificationSmallIcon(iconResource);
            }
        }catch (Throwable e){
            PnLog.e(TAG, "\u6ce8\u518c\u963f\u91cc\u63a8\u9001\u5931\u8d25\uff01\u68c0\u67e5\u662f\u5426\u7f3a\u5c11\u5305\uff01");
            e.printStackTrace();
        }

    }

    /**
     * 8.0 创建 NotificationChannel 通知渠道
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context applicationContext) {
        // Notification channels exist only from API 26, so older devices skip this step entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PnLog.d(TAG, "createNotificationChannel()");
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id "ALI" is what notifications must name to use these settings;
            // IMPORTANCE_HIGH lets them make sound and appear as heads-up.
            NotificationChannel mNotificationChannel = new NotificationChannel("ALI", "Notification", NotificationManager.IMPORTANCE_HIGH);
            // 配置通知渠道的属性
            mNotificationChannel.setDescription("");
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.RED);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            mNotificationChannel.enableVibration(true);
            // Android reads the first value as a delay in milliseconds and then alternates between
            // vibrating and pausing for each following duration.
            mNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            //最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(mNotificationChannel);
        }
    }
}
