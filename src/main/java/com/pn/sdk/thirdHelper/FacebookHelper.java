/*
 * Loads the Facebook app id from an Android string resource once, inside a lazily created
 * singleton, and uses it to gate the SDK work: with an empty id no CallbackManager is created and
 * the event methods return early. Login and both Facebook share methods register their callbacks
 * on that one shared CallbackManager, so their results arrive only when the host activity forwards
 * them through onActivityResult. Each event method builds a fresh AppEventsLogger for the stored
 * id, and three of them first ask PnEventHelper whether the event name was already tracked.
 * Instagram sharing is static and hands a cache file over through FileProvider.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Wraps Facebook login, sharing and app-event logging. Every entry point catches Throwable, so SDK
 * failures never reach the caller as exceptions; login and the Facebook shares report them to
 * their listener as a failure, the rest only print them.
 */
public class FacebookHelper {

    private static final String TAG = "AlraLor FacebookHelper";

    /**
     * Set once in the constructor and never reassigned. getVersion, onActivityResult and every
     * event method return early when it is empty; login and the share methods do not check it.
     */
    private String facebookAppId;
    /**
     * Stays null when the app id is empty or creation throws. Login and both share dialogs
     * register on this single manager.
     */
    private CallbackManager callbackManager;
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static FacebookHelper instance;
    private ProfileTracker profileTracker;

    /**
     * The first call runs the constructor, which reads resources through
     * PnApplication.mPnApplication, so the application object must exist before this is first
     * called.
     */
    public static FacebookHelper getInstance(){
        if (instance != null){
            return instance;
        }
        instance =  new FacebookHelper();
        return instance;
    }

    private FacebookHelper() {
        // Looks up a string resource named facebook_appid by name. A missing or empty resource
        // leaves the helper in its disabled state.
        facebookAppId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid","string"));
        if (!TextUtils.isEmpty(facebookAppId)){
            try {
                PnLog.v(TAG,"facebook create callbackManager.");
                // Inside the try block, so an SDK failure here leaves callbackManager null instead
                // of breaking singleton creation.
                callbackManager = CallbackManager.Factory.create();
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, and reads the id from PnConfigParameterUtil, which is not the resource the
     * constructor stores in facebookAppId.
     */
    public static String getFacebookAppId() {
        return PnConfigParameterUtil.getConfig("facebook_appid");
    }

    /**
     * Returns "" when the app id is empty or the SDK call throws. Otherwise it returns the SDK's
     * version string.
     */
    public String getVersion(){
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.w(TAG,"facebookAppId is empty, getVersion false! ");
            return "";
        }
        try {
            String version =  FacebookSdk.getSdkVersion();
            PnLog.d_out(TAG,"FacebookSdk version: " + version);
            return version;
        }catch (Throwable e){
            e.printStackTrace();
        }

        return "";
    }

    public void login(final Activity activity, final ILoginListener listener){
        PnLog.d(TAG,"Facebook 开始登录...");
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // An existing, unexpired token together with a cached profile reports success at once
            // with the profile id, and no UI is shown. With a valid token but no profile, the code
            // falls through to a full login.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (isLoggedIn){
                Profile profile = Profile.getCurrentProfile();
                if (profile != null){
                    // Arguments follow the order GoogleHelper uses: success flag, user id, ID
                    // token, email, error message. Only the id is filled here.
                    listener.onLoginResult(true,profile.getId(),"","","");
                    return;
                }
            }
            // This callback fires only after onActivityResult passes the login request code into
            // callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if (loginResult != null && loginResult.getAccessToken() != null){
                        PnLog.d(TAG,"Facebook登录成功。");
                        String userId = loginResult.getAccessToken().getUserId();

                        PnLog.d(TAG,"userId: " + userId + "  accessToken: ");

                        listener.onLoginResult(true,userId,"","","");
                    }else{
                        PnLog.e(TAG,"Facebook登录结束，获取AccessToken异常!");
                        listener.onLoginResult(false,"","","","Facebook获取AccessToken异常！");
                        // A result without a token counts as a failure. Logging out clears any
                        // partial session, so the next call cannot take the cached-token shortcut.
                        logout();
                    }

                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG,"Facebook取消登录。");
                    listener.onLoginResult(false,"","","","");

                }

                @Override
                public void onError(FacebookException error) {
                    PnLog.e(TAG,"Fabcebook登录发送错误: " + error.toString());
                    if (error != null){
                        listener.onLoginResult(false,"","","",error.getMessage());
                    }else{
                        listener.onLoginResult(false,"","","","Facebook 登录错误！");
                    }
                    // Clears any existing token after an error, so the next login goes through the
                    // full flow instead of the shortcut.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }

                }
            });

            // Requests only public_profile. The callback must be registered before this launch so
            // the result has somewhere to go.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } catch (Throwable e) {
            e.printStackTrace();
            // Any throw during the shortcut check, registration or launch is reported as a failure
            // with a fixed message.
            listener.onLoginResult(false,"","","","Facebook 登录错误！");
        }
    }

    /**
     * The host activity must call this for results to reach the login and share callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        PnLog.d(TAG,"Facebook结果回调,requestCode:" + requestCode);
        // Skips everything while the SDK is not initialized or the id is empty, so pending
        // Facebook callbacks never fire in that state.
        if (TextUtils.isEmpty(facebookAppId) || !FacebookSdk.isInitialized()){
            PnLog.e(TAG,"onActivityResult(), facebookAppId is empty, or facebook not initialized! facebookAppId: " + facebookAppId);
            return;
        }
        try {
            // Only the SDK's login and share request codes are forwarded. Any other code, such as
            // GoogleHelper's 9001, takes the log-only branch.
            if(requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                    || requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()){
                if (callbackManager != null){
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }else{
                PnLog.d(TAG,"onActivityResult(),not facebook login or share ,return");
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

    }


    public void logout(){
        PnLog.d(TAG,"Facebook登出。");
        try {
            LoginManager.getInstance().logOut();
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Logs the registration event unless PnEventHelper's trackedEvent returns true for its name.
     */
    public void completedRegistration() {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, 取消统计完成注册事件! ");
            return;
        }

        final String eventName = "fb_mobile_complete_registration";

        if (PnEventHelper.getInstance().trackedEvent(eventName)){
            PnLog.d(TAG,"取消统计完成注册事件：" + eventName);
            return;
        }

        try {
            PnLog.d(TAG,"执行统计完成注册事件：" + eventName);
            // A new logger is built on each call from the application context and the stored id,
            // with a null third argument.
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            logger.logEvent(eventName);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Logs the level as the numeric value of the level-achieved event. A null level fails on
     * unboxing; the throw is caught and printed, and no event is sent.
     */
    public void trackAccount(String svrId, Integer level) {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, trackAccount return! ");
            return;
        }
        PnLog.d(TAG,"trackAccount: svrId:" + svrId + " level:" + level);
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            logger.logEvent("fb_mobile_level_achieved",level);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Sends the same event, with the same value, as trackAccount.
     */
    public void trackLevel(Integer level) {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, trackLevel return! ");
            return;
        }
        PnLog.d(TAG,"trackAccount level:" + level);
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            logger.logEvent("fb_mobile_level_achieved",level);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    public void evtCompletedTutorial() {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, evtCompletedTutorial return! ");
            return;
        }
        PnLog.d(TAG,"evtCompletedTutorial");

        // This name is both the event sent and the key checked with PnEventHelper.
        final String eventName = "fb_mobile_tutorial_completion";

        if (PnEventHelper.getInstance().trackedEvent(eventName)){
            PnLog.d(TAG,"evtCompletedTutorial>> 取消统计：" + eventName);
            return;
        }

        try{
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            // The int 0 is widened to the event's double value.
            logger.logEvent(eventName,0);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Sends two events per call: the fixed achievement name, then the caller's description used as
     * an event name of its own.
     */
    public void evtUnlockedAchievement(String description) {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, evtUnlockedAchievement return! ");
            return;
        }
        PnLog.d(TAG,"Facebook UnlockedAchievement, description: " + description);

        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            // 特别注意，关于成就解锁事件，FB 内部对应的事件名称为：fb_mobile_achievement_unlocked
            logger.logEvent("fb_mobile_achievement_unlocked");
            logger.logEvent(description);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Passes the caller's event name straight through. There is no tracked-event check, so every
     * call logs it again.
     */
    public void evtTrackTransferred(String eventName) {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, evtTrackTransferred return! ");
            return;
        }
        PnLog.d(TAG,"evtTrackTransferred:" + eventName);
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            logger.logEvent(eventName);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Needs the Facebook app installed; without it the method shows a translated alert and returns
     * without calling the listener. The listener's argument is null on success, "cancel" on cancel
     * and "error" on failure.
     */
    public void feedWithLink(Activity activity, String quote, String url, final IFeedListener listener) {
        if (!PnUtils.isInstalled(activity,"com.facebook.katana")) {
            PnLog.e(TAG,"Facebook没有安装！");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG,"Facebook分享链接...");
        try {
            if (!FacebookSdk.isInitialized()){
                // Initializes the SDK with the activity when needed, since the dialog cannot be
                // built otherwise.
                FacebookSdk.sdkInitialize(activity);
            }


            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote(quote)
                    .setContentUrl(Uri.parse(url))
                    .build();

            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Success is reported through onError with a null argument.
                    listener.onError(null);
                    PnLog.d(TAG,"Facebook分享链接成功");
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG,"Facebook取消分享链接");
                    listener.onError("cancel");
                }

                @Override
                public void onError(FacebookException error) {
                    if (error != null){
                        error.printStackTrace();
                        PnLog.d(TAG,"Facebook分享链接发生错误：" + error.toString());
                    }else{
                        PnLog.d(TAG,"Facebook分享链接发生错误");
                    }

                    listener.onError("error");
                }
            });

            // AUTOMATIC lets the SDK choose how the dialog is presented.
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }catch (Throwable e){
            e.printStackTrace();
            listener.onError("error");
        }
    }

    /**
     * Same install check and listener contract as feedWithLink. Unlike that method, it does not
     * initialize the SDK first.
     */
    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, final IFeedListener listener) {
        if (!PnUtils.isInstalled(activity,"com.facebook.katana")) {
            PnLog.e(TAG,"Facebook没有安装！");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG,"Facebook分享图片...");
        try {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            // Registered on the shared callbackManager, so the outcome arrives only after
            // onActivityResult forwards the share request code.
            ShareDialog shareDialog = new ShareDialog(activity);

            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    PnLog.d(TAG,"Facebook分享图片成功。");
                    listener.onError(null);
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG,"Facebook取消分享图片。");
                    listener.onError("cancel");

                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                    if (error != null){
                        PnLog.e(TAG,"Facebook分享图片发生错误：" + error.getMessage());
                    }else{
                        PnLog.e(TAG,"Facebook分享图片发生错误。");
                    }

                    listener.onError("error");
                }
            });
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }catch (Throwable e){
            e.printStackTrace();
            listener.onError("error");
        }
    }

    /**
     * Writes the bitmap as a JPEG into the external cache dir and hands it to Instagram through a
     * FileProvider URI. Nothing happens, and nothing is reported, when external storage is not
     * mounted or the file cannot be opened.
     */
    public static void instagramFeed(Activity activity,Bitmap bitmap){
        if (bitmap == null) {
            PnLog.e(TAG,"instagramFeed bitmap is null");
            return;
        }
        FileOutputStream os = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The name comes from the current time in milliseconds, so each call within a
            // different millisecond writes a new file.
            String fileName = System.currentTimeMillis() + ".jpeg";
            String path = activity.getExternalCacheDir().toString() + "/" + fileName;
            File file = new File(path);
            // mkdir creates only the last directory level.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            PnLog.d(TAG, "instagramFeed分享文件:" + path);
            try {
                os = new FileOutputStream(file);
                // JPEG at quality 100. A compression failure is only printed, and the share still
                // goes ahead.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null stream means the file could not be opened, and the method returns without any
            // message.
            if (os == null) {
                return;
            }
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String authority = PnUtils.getFileproviderAuthorities();
            PnLog.d(TAG, "fileprovider Path: " + authority);

            // FileProvider.getUriForFile throws IllegalArgumentException when the authority does
            // not cover this path, and nothing here catches it.
            Uri uri = FileProvider.getUriForFile(activity, authority, file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String packageName = "com.instagram.android";
            // Restricting the intent to this package lets only Instagram receive the shared image.
            intent.setPackage(packageName);

            // The install check runs after the file is written, so a missing app still leaves the
            // JPEG in the cache.
            if (!PnUtils.isInstalled(activity,packageName)) {
                PnLog.e(TAG,"instagram未安装！");
                PnMessage.showMessageTranslate("ALERT_INSTALL_INSTAGRAM");
            } else {
                Intent chooser = Intent.createChooser(intent, "Share to");
                activity.startActivity(chooser);
            }
        }
    }

    /**
     * A one-time rating event, gated on PnEventHelper like the registration and tutorial events.
     */
    public void appEventNameRated() {
        if (TextUtils.isEmpty(facebookAppId)){
            PnLog.d(TAG,"FacebookAppId is empty, appEventNameRated return! ");
            return;
        }
        PnLog.d(TAG,"appEventNameRated");

        final String eventName = "fb_mobile_rate";
        if (PnEventHelper.getInstance().trackedEvent(eventName)){
            PnLog.d(TAG,"appEventNameRated>> 取消统计：" + eventName);
            return;
        }

        try{
            AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication,facebookAppId,null);
            // Logged with a value of 0.0 and no parameters.
            logger.logEvent(eventName,0.0,null);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
