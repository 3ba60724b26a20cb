/*
 * Stand-in for the Aliyun Mobile Push SDK (com.alibaba.sdk.android.push, not served on Maven Central).
 * There is no push server: register succeeds once init has been given an app key and secret, and
 * the device id is one this stand-in makes (a random id kept in the app's SharedPreferences, so it
 * stays the same for the install). Without init, register fails. Callbacks run on the caller's thread.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {

    private static PushInitConfig config;
    private static final LocalPushService service = new LocalPushService();

    public static void init(PushInitConfig pushInitConfig) {
        config = pushInitConfig;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService {
        private String deviceId;
        private int smallIcon;

        @Override
        public void register(Context context, CommonCallback callback) {
            if (config == null || TextUtils.isEmpty(config.appKey) || TextUtils.isEmpty(config.appSecret)) {
                callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called with an appKey and appSecret");
                return;
            }
            SharedPreferences sp = context.getSharedPreferences("alicloud_push_standin", Context.MODE_PRIVATE);
            deviceId = sp.getString("deviceId_" + config.appKey, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("deviceId_" + config.appKey, deviceId).apply();
            }
            callback.onSuccess("registered, deviceId: " + deviceId);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void setNotificationSmallIcon(int iconResId) {
            // The icon is only kept in a field that nothing reads. The Aliyun SDK uses this icon
            // for the notifications it shows.
            smallIcon = iconResId;
        }
    }
}
