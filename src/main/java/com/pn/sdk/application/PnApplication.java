/*
 * Holds process-wide SDK state for an Android app. initPnProvider must run first with the
 * application context: it stores that context, parses the bundled config JSON and registers the
 * activity lifecycle callbacks that drive the rest. Those callbacks count started activities to
 * detect moves between foreground and background, keep weak references to created activities for
 * exitApp, and start or cancel a repeating timer on the static handler. Each timer tick loads an
 * anti-addiction page when PnUtils.isAntiaddiction() is true, then an alive page.
 * checkAntiAddiction and checkRestartAntiAddiction count open pages whose URL pauses that timer.
 */
package com.pn.sdk.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bytedance.applog.AppLog;
import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application  {
    private static final String TAG = "AlraLor PnApplication";
    /**
     * Shared in-memory cache; initPnProvider stores the raw config text here under the key
     * "config".
     */
    public static Map<String, String> tempCache = new HashMap<>();
    /**
     * Set only by initPnProvider. The timer and onAlive build web views from it, so both need
     * initPnProvider to have run first.
     */
    public static Application mPnApplication;
    /**
     * Stays null if the config text fails to parse, because the JSONException is only printed.
     */
    public static JSONObject configJSONObject;

    /**
     * Raised only by checkAntiAddiction and lowered only by checkRestartAntiAddiction, which
     * decrements only while it is above zero, so it never goes negative.
     */
    private static int disableFcmDialogNum = 0; // 用于计算由于广播、接口调用导致弹出webView时反防沉迷弹窗逻辑失效的问题，记录禁用的数量
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that first
     * initializes this class.
     */
    private static Handler handler = new Handler();
    /**
     * Delay in milliseconds: 120000 ms is 120 seconds, used both before the first tick after
     * returning to the foreground and between later ticks.
     */
    private static final int time = 120000; // 默认2分钟

    /**
     * Each run re-posts itself at the end, so ticks repeat every 120 seconds until removeCallbacks
     * cancels the pending post.
     */
    private static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PnLog.d(TAG, "执行定时任务");
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查antiaddiction.html");
                // Built on the application context and never attached to a layout. The empty
                // onPageData means page results are not handled here; JsApi exposes native calls
                // to the page under the name "AlraLorNative".
                PnWebView antiaddictionWebView = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {
                    }
                };
                antiaddictionWebView.addJavascriptInterface(new JsApi(antiaddictionWebView, null), "AlraLorNative");
                antiaddictionWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/antiaddiction.html");
            }
            // Runs on every tick, whether or not the anti-addiction check ran.
            onAlive();
            handler.postDelayed(this, time);
        }
    };

    @Deprecated
    public static void onCreate(Application application) {
        PnLog.d(TAG, "api onCreate，Deprecated");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // 暂停
    private static void pauseDelayed() {
        // Drops every pending post of the shared runnable, so no tick runs until restartDelayed or
        // the next return to the foreground posts it again.
        if (handler != null) {
            PnLog.d(TAG, "暂停定时任务");
            handler.removeCallbacks(runnable);
        }
    }

    // 重启
    public static boolean isForground = false;
    /**
     * Posts only while in the foreground. When the app is in the background, onActivityStarted
     * posts the timer on its return instead.
     */
    private static void restartDelayed() {
        if (isForground && handler != null) {
            PnLog.d(TAG, "恢复定时任务");
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * The context must be the Application itself, or the cast throws ClassCastException. Steps:
     * read the config, register lifecycle callbacks, load the native library, init the push
     * channel, then save the launcher class name.
     */
    public static void initPnProvider(Context context) {
        PnLog.d(TAG, "initPnProvider...");

        mPnApplication = (Application) context;

        // 读取本地配置文件
        String localConfigJson = PnUtils.getAssetsJson("alralor/config.json");
        // The same raw text is also persisted through PnSP under "localConfigJson", so it survives
        // beyond this in-memory cache.
        tempCache.put("config", localConfigJson);
        PnSP.put("localConfigJson", localConfigJson);
        try {
            configJSONObject = new JSONObject(localConfigJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only lifecycle events that happen after this call reach the callbacks, so activityCount
        // and sActivity reflect activities from this point on.
        mPnApplication.registerActivityLifecycleCallbacks(getLifecycleCallbacks());

        // Error is caught as well as Exception, because a missing native library is reported as
        // UnsatisfiedLinkError, an Error, and init must go on without it.
        try {
            PnLog.d(TAG, "初始化oaid");
            // 加载oaid lib相关
            System.loadLibrary("secsdk");
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "System.loadLibrary libmsaoaidsec.so not found!");
            e.printStackTrace();
        } catch (Exception e) {
            PnLog.e(TAG, "System.loadLibrary libmsaoaidsec.so fail!");
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        // 阿里推送，在application中初始化。
        AliCloudHelper.initCloudChannel(mPnApplication);

        // getLaunchIntentForPackage returns null when the app has no launcher activity. The
        // resulting NullPointerException lands in the catch, and mainClassName is then not saved.
        // The saved name lets the resumed, paused and started callbacks recognise the game's main
        // screen.
        try {
            PackageManager packageManager = mPnApplication.getPackageManager();
            String mClsName = packageManager.getLaunchIntentForPackage(mPnApplication.getPackageName())
                    .getComponent().getClassName();
            if (!TextUtils.isEmpty(mClsName)) {
                // 保存游戏主页面的类名，用于游戏数据收集时判断所在的界面
                PnSP.put("mainClassName", mClsName);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "获取主页面名称发生异常");
            e.printStackTrace();
        }
    }

    /**
     * Number of activities started but not yet stopped; a value above zero means the app is in the
     * foreground.
     */
    private static int activityCount = 0;


    /**
     * 注册生命周期监听,获取游戏当前界面的类名
     */
    private static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityCreated: " + activity);

                // Stored as a weak reference, so the list does not keep destroyed activities in
                // memory.
                add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStarted: " + activity);
                // Incremented before the foreground test. The first start moves the count from 0
                // to 1 while isForground is still false, and that marks the return to the
                // foreground.
                activityCount++;
                if (!isForground) {
                    PnLog.i(TAG, "监听Activity生命周期>> App返回前台");
                    isForground = true;
                    // Outside the CN build, coming back on the launcher activity triggers
                    // Api.onRePurchasesDelayed; coming back on any other screen does not.
                    if(!PnUtils.isCN()) {
                        String currentClsName = activity.getComponentName().getClassName();
                        String mainClassName = (String) PnSP.get("mainClassName", "");
                        PnLog.d(TAG, "当前类名 = " + currentClsName + " , 默认主页类名 = " + mainClassName);
                        if (TextUtils.equals(currentClsName, mainClassName)) {
                            PnLog.d(TAG, "监听Activity生命周期>> 重新返回游戏执行一次补单操作!");
                            // 返回主页面时触发补单
                            Api.onRePurchasesDelayed(activity);
                        }
                    }

                    // A page that paused the check keeps it paused; checkRestartAntiAddiction
                    // posts the timer when the last such page closes.
                    if (handler != null && disableFcmDialogNum <= 0) {
                        handler.postDelayed(runnable, time);
                    }

                    // Runs the alive page once right away on each return, in addition to once per
                    // tick.
                    onAlive();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityResumed: " + activity);
                ComponentName componentName = activity.getComponentName();
                String currentClsName = componentName.getClassName();
                String mainClassName = (String) PnSP.get("mainClassName", "");
                PnLog.d(TAG, "监听Activity生命周期>> 当前页面: " + currentClsName + " App启动页面: " + mainClassName);
                // Both AppLog calls run only for the main screen and only when
                // DataHelper.hasToutiaoConfig() is true. Throwable is caught, so a failure in that
                // library cannot break lifecycle dispatch.
                if(TextUtils.equals(currentClsName, mainClassName)) {
                    PnLog.d(TAG, "监听Activity生命周期>> 主页面resumed!");
                    // 记录游戏主页面的启动和返回前台的请求，参数由游戏去采集。
                    if (DataHelper.hasToutiaoConfig()){
                        PnLog.d(TAG, "监听Activity生命周期>> has toudiao,AppLog.onResume()");
                        try {
                            AppLog.onResume(activity);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            @Override
            public void onActivityPaused(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityPaused: " + activity);
                ComponentName componentName = activity.getComponentName();
                String mClsName = componentName.getClassName();
                Object mainClassName = PnSP.get("mainClassName", "");
                // Pairs with the onResume report above, so pause and resume are reported for the
                // same screen only.
                if(mClsName.equals(mainClassName)) {
                    if (DataHelper.hasToutiaoConfig()) {
                        PnLog.d(TAG, "监听Activity生命周期>> has toudiao,AppLog.onPause()");
                        try {
                            AppLog.onPause(activity);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStopped: " + activity);
                // Android stops the old activity only after the new one has started. When A opens
                // B the count goes 1, 2, then 1, never 0, so switching screens is not treated as
                // going to the background.
                activityCount--;
                if (!isForgroundAppValue()) {
                    isForground = false;
                    PnLog.i(TAG, "监听Activity生命周期>> App退至后台");
                    // 非国内版本退至后台时清空正在购买的订单号
                    if(!PnUtils.isCN()) {
                        // Clears any pending purchase order id outside the CN build.
                        BillingManager.mPurchasingOrderId = "";
                    }
                    if (handler != null) {
                        // Cancels the timer. restartDelayed will not re-post it while isForground
                        // is false, so ticks resume only through onActivityStarted.
                        handler.removeCallbacks(runnable);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityDestroyed: " + activity);
                // Matches the exact class name, so the casts below rely on the activity being
                // PnMainActivity and, at the fragment step, an AppCompatActivity.
                if(TextUtils.equals(activity.getComponentName().getClassName(), PnMainActivity.class.getName())) {
                    PnMainActivity pnMainActivity = (PnMainActivity) activity;
                    if(pnMainActivity.isPrivateExitFlag()) {
                        // 通知游戏退出
                        PnLog.e(TAG, "监听Activity生命周期>> exitApp! privateEXITFlag:true");
                        // Sign-out runs before exitApp because exitApp ends the process with
                        // System.exit and never returns.
                        AlraLor.signOut(activity);
                        // 释放启动过的activity
                        exitApp();
                    }else{
                        PnLog.d(TAG, "监听Activity生命周期>> privateEXITFlag:false");
                    }

                    FragmentManager fragmentManager = ((AppCompatActivity)activity).getSupportFragmentManager();
                    if (fragmentManager != null) {
                        // The fragment in R.id.frameLayout is cast to BaseFragment; when no
                        // fragment is there, the result is null and is only logged.
                        BaseFragment baseFragment = (BaseFragment)fragmentManager.findFragmentById(R.id.frameLayout);
                        if (baseFragment != null) {
                            if (baseFragment.isHiddenClose()) {
                                // 如果处于防沉迷状态，则退出app。
                                if (PnUtils.getAAStatus().equals("restricted"))  {
                                    PnLog.w(TAG, "监听Activity生命周期>> onActivityDestroyed(),防沉迷状态，退出app！");
                                    exitApp();
                                }else {
                                    PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(),不是防沉迷状态");
                                }
                            }else {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                            }
                        } else {
                            PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment is null!");
                        }
                    } else {
                        PnLog.d(TAG, "监听Activity生命周期>> fragmentManager is null");
                    }
                }

                // Runs for every destroyed activity so the weak list only tracks live activities;
                // exitApp paths never reach this line.
                remove(activity);
            }
        };
        return activityLifecycleCallbacks;
    }

    /**
     * 6.0以上系统自动申请权限
     * @param activity
     */
    private static void checkPermission(Activity activity) {
        PnLog.d(TAG, "checkPermission");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int phoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                int storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (phoneState != PackageManager.PERMISSION_GRANTED || storage != PackageManager.PERMISSION_GRANTED) {
                    //如果没有授权，则请求授权
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isForgroundAppValue() {
        return activityCount > 0;
    }

    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<WeakReference<Activity>>();

    private static void add(Activity activity) {
        if (activity != null) {
            WeakReference<Activity> ref = new WeakReference<Activity>(activity);
            sActivity.add(ref);
        }
    }

    private static void remove(Activity activity) {
        // Compares by identity and stops right after the first removal, so the cached size is
        // never used on the shrunken list.
        int size = sActivity.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Activity> ref = sActivity.get(i);
            Activity item = ref.get();
            if (item == activity) {
                sActivity.remove(ref);
                break;
            }
        }
    }

    /**
     * 退出游戏应用
     */
    public static void exitApp()
    {
        PnLog.w(TAG, "exitApp()");
        // Finishes each activity still reachable; references whose activity was already collected
        // are skipped.
        for(int i=0; i< sActivity.size(); i++) {
            Activity activity = sActivity.get(i).get();
            if(activity != null) {
                PnLog.w(TAG, "exitApp finish(): " + activity.getLocalClassName());
                activity.finish();
            }
        }

        if(sActivity !=null&&sActivity.size() > 0){
            sActivity.clear();
        }

        /* 结束进程 */
        System.exit(0);
    }


    /**
     * Example: a URL ending in "?disable_fcm_dialog=1" raises the count from 0 to 1, cancels the
     * timer and returns true; a second such page raises it to 2. A null or empty URL returns false
     * and leaves the count unchanged. Each true result needs one matching
     * checkRestartAntiAddiction call when that page closes.
     */
    public static boolean checkAntiAddiction(String url) {
        String disableFcmDialog = "disable_fcm_dialog";
        boolean disableAntiAddiction = false;
        if (!TextUtils.isEmpty(url) && url.contains(disableFcmDialog)) {
            PnLog.d(TAG, url + " 包含: " + disableFcmDialog + "，暂停防沉迷检查。");
            disableFcmDialogNum++;
            PnLog.d(TAG, "暂停防沉迷检查的页面数量: " + disableFcmDialogNum);
            pauseDelayed();
            disableAntiAddiction = true;
        }else {
            PnLog.d(TAG, url + " 不包含: " + disableFcmDialog);
        }
        return disableAntiAddiction;
    }

    /**
     * Example: with two pausing pages open, the first close drops the count to 1 and the timer
     * stays off. The second close drops it to 0 and calls restartDelayed, which posts a tick only
     * if the app is in the foreground. Calling it at 0 only logs.
     */
    public static void checkRestartAntiAddiction() {
        if (disableFcmDialogNum <= 0) {
            PnLog.d(TAG, "防沉迷检查有效，不需要重置。" + PnApplication.disableFcmDialogNum);
        } else {
            PnApplication.disableFcmDialogNum--;
            if (PnApplication.disableFcmDialogNum <= 0) {
                PnLog.d(TAG, "不存在禁用防沉迷的页面，恢复防沉迷检查。");
                restartDelayed();
            }else {
                PnLog.d(TAG, "存在" + PnApplication.disableFcmDialogNum + "个禁用防沉迷的页面，不恢复防沉迷检查。");
            }
        }

    }


    private static void onAlive() {
        // Page creation is wrapped in a Runnable handed to JsUtils.executeMain rather than done on
        // the caller's thread. The timer tick and onActivityStarted both call this method.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行alive.html");
                PnWebView aliveWebView = new PnWebView(mPnApplication){
                    @Override
                    public void onPageData() {
                    }
                };
                aliveWebView.addJavascriptInterface(new JsApi(aliveWebView, null), "AlraLorNative");
                // A new web view is built on every call; its onPageData is empty, so the page's
                // result is not read here.
                aliveWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/alive.html");
            }
        });
    }

}
