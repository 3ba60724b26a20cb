/*
 * Sets up the AppLovin SDK once and tries to keep one rewarded ad loaded for the game. The private
 * constructor reads the SDK key and the ad unit, attaches the ad listener, and then initialises
 * the SDK. The first ad is loaded only in the initialisation callback. The listener reloads after
 * every closed ad and every failed display, so showAd normally finds an ad ready. A granted reward
 * reaches the game only as a broadcast limited to this package, never as a direct callback.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.pn.sdk.AlraLor;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;

/**
 * AppLovin MAX 激励广告。
 * The SDK key is the string resource pn_applovin_sdk_key, the rewarded ad unit id is config
 * "applovin_ad_unit_id". A granted reward is sent to the game as the broadcast
 * AlraLor.ACTION_AD_REWARDS.
 */
public class AppLovinHelper {

    private static final String TAG = "AlraLor AppLovinHelper";
    private static AppLovinHelper instance;

    private final AppLovinSdk appLovinSdk;
    private final MaxRewardedAd rewardedAd;

    /**
     * The first call initialises the SDK with the given activity and starts loading an ad.
     */
    public static AppLovinHelper getInstance(Activity activity) {
        // Not synchronized. Later calls return the existing instance and ignore their activity
        // argument.
        if (instance == null) {
            instance = new AppLovinHelper(activity);
        }
        return instance;
    }

    private AppLovinHelper(Activity activity) {
        // getIdentifier returns 0 when the resource is missing, and getString(0) then throws
        // Resources.NotFoundException, so the app must define pn_applovin_sdk_key.
        String sdkKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        // An empty string comes back when the config or the key is missing.
        String adUnitId = PnConfigParameterUtil.getConfig("applovin_ad_unit_id");
        PnLog.d(TAG, "初始化AppLovinSdk, adUnitId: " + adUnitId);

        appLovinSdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(activity), activity);
        appLovinSdk.setMediationProvider(AppLovinMediationProvider.MAX);

        rewardedAd = MaxRewardedAd.getInstance(adUnitId, appLovinSdk, activity);
        // The listener is attached before initializeSdk, so it is already in place when the first
        // load starts from the initialisation callback.
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                PnLog.d(TAG, "领取奖励，发送广播: " + reward.getLabel() + " " + reward.getAmount());
                Intent intent = new Intent(AlraLor.ACTION_AD_REWARDS);
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                PnLog.d(TAG, "激励广告加载完成");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                PnLog.e(TAG, "激励广告加载失败: " + error.getMessage());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                PnLog.d(TAG, "激励广告显示");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                PnLog.e(TAG, "激励广告显示失败: " + error.getMessage());
                // Reloading after a failed display means the next showAd call has a fresh ad to
                // try.
                rewardedAd.loadAd();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                PnLog.d(TAG, "激励广告关闭，预加载下一个");
                rewardedAd.loadAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
            }
        });

        // The first load waits for this callback, so the first ad request is made only after the
        // SDK has been initialised.
        appLovinSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                PnLog.d(TAG, "AppLovinSdk初始化完成");
                rewardedAd.loadAd();
            }
        });
    }

    /**
     * Shows the rewarded ad if one is loaded; otherwise starts loading one for the next call.
     */
    public void showAd() {
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
        } else {
            PnLog.w(TAG, "激励广告未加载完成，重新加载");
            // Nothing is shown by this call. The caller has to call showAd again once a load has
            // completed.
            rewardedAd.loadAd();
        }
    }

    /**
     * Opens the MAX mediation debugger.
     */
    public void showDebugAd(Activity activity) {
        PnLog.d(TAG, "showMediationDebugger");
        appLovinSdk.showMediationDebugger();
    }
}
