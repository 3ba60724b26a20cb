/* Stand-in for Bytedance/Volcengine AppLog (com.bytedance.applog, not served on Maven Central): instead of reporting to the Volcengine servers it keeps what it is given (config, current page, user, events in order) in public fields, and writes each step to the configured ILogger. */
package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public static InitConfig config;
    public static String resumedPage;
    public static String userUniqueId;
    public static final List<String> events = new ArrayList<>();
    public static JSONObject lastEventParams;

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        log("init appId=" + initConfig.appId + " channel=" + initConfig.channel);
    }

    public static void onResume(Context context) {
        resumedPage = context.getClass().getName();
        log("onResume " + resumedPage);
    }

    public static void onPause(Context context) {
        log("onPause " + resumedPage);
        resumedPage = null;
    }

    /**
     * null signs the user out.
     */
    public static void setUserUniqueID(String id) {
        userUniqueId = id;
        log("setUserUniqueID " + id);
    }

    public static void onEventV3(String event, JSONObject params) {
        events.add(event);
        lastEventParams = params;
        log("onEventV3 " + event + " " + params);
    }

    private static void log(String msg) {
        if (config != null && config.logger != null) {
            config.logger.log(msg, null);
        }
    }
}
