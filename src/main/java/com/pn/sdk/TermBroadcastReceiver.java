/*
 * A single broadcast receiver that keeps the arguments of the latest start waiting on the terms.
 * When the terms notice arrives, it unregisters itself and repeats that start only if the stored
 * agreement is true.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * Waits for the terms page's answer (broadcast "AlraLorTermNotification", sent by JsApi after it
 * stored PnSP "termsAgree") and, once the user agreed, carries on the start that showed the page:
 * initWithAppID for the CN build (PnUtils.isCN()), startWithAppID otherwise.
 */
public class TermBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlraLor TermBroadcastReceiver";
    private static final String ACTION_TERM = "AlraLorTermNotification";

    /**
     * Shared by every start. Each getInstance call overwrites the saved values, so a later start
     * replaces an earlier one's activity and ids.
     */
    private static TermBroadcastReceiver instance;

    /**
     * Stops a second registration while one is active. onReceive clears it so that a later terms
     * page can register again.
     */
    private boolean registered;
    private Activity activity;
    private String appId;
    private String appKey;
    private String channelId;
    private String language;

    /**
     * The single receiver, holding the values of the latest start that is waiting for the terms.
     */
    public static TermBroadcastReceiver getInstance(Activity activity, String appId, String appKey, String channelId, String language) {
        if (instance == null) {
            instance = new TermBroadcastReceiver();
        }
        instance.activity = activity;
        instance.appId = appId;
        instance.appKey = appKey;
        instance.channelId = channelId;
        instance.language = language;
        return instance;
    }

    /**
     * Registers on the application context (once), for this app's own broadcasts only.
     */
    public void registBroadcast() {
        if (registered) {
            PnLog.d(TAG, "registBroadcast(), already registered");
            return;
        }
        // Registered on the application object, so delivery does not depend on the saved
        // activity's lifecycle.
        ContextCompat.registerReceiver(PnApplication.mPnApplication, this, new IntentFilter(ACTION_TERM), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
        PnLog.d(TAG, "registBroadcast()");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters on the first broadcast whatever the answer was. After a refusal,
        // registBroadcast must run again before another answer is heard.
        context.unregisterReceiver(this);
        registered = false;
        // The decision comes from the stored agreement, not from the intent's extras.
        boolean agreed = PnUtils.termAgreed();
        PnLog.d(TAG, "onReceive(), termAgreed: " + agreed);
        if (!agreed) {
            return;
        }
        // Both starts now pass their terms check and go on to the third-party init and Api.init.
        if (PnUtils.isCN()) {
            AlraLor.initWithAppID(activity, appId, appKey, channelId, language, null);
        } else {
            AlraLor.startWithAppID(activity, appId, appKey, channelId, language);
        }
    }
}
