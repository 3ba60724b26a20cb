/*
 * Hosts the SDK's web pages in one activity: onCreate reads the "type" extra and either shows a
 * BaseFragment built from the passed bundle, leaves some types to onResume, or handles an incoming
 * deeplink by relaunching the app, broadcasting a purchase request or opening an authorize URL.
 * Every page is shown through a new SingleFragmentManager bound to frameLayout, and a fragment
 * lifecycle callback re-evaluates the close button whenever a fragment's view is destroyed. Back
 * presses go first to the visible BaseFragment's page script, with native handling in
 * backNavigation and onBackEvent as the fallback. Activity and permission results are forwarded to
 * the login and payment helpers and to Api.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PnMainActivity extends BaseActivity {

    private static final String TAG = "AlraLor PnMainActivity";
    /**
     * Page types matched against the intent's "type" extra in onCreate and onResume; matching uses
     * TextUtils.equals, so the exact spelling and case of each value matters.
     */
    public static final String TYPE_APP_REVIEW = "appreview";
    public static final String TYPE_BUGREPORT = "bugReport";
    public static final String TYPE_MAIN = "main";
    public static final String TYPE_OPEN_SERVICE = "openService";
    public static final String TYPE_OPEN_URL = "openUrl";
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_PERMISSION = "permisssion";
    public static final String TYPE_REQUEST_EMAIL_LOGIN = "requestEmailLogin";
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";
    public static final String TYPE_REQUEST_SMS_LOGIN = "requestSmsLogin";
    public static final String TYPE_STOREREVIEW = "storereview";
    public static final String TYPE_USERCENTER = "userCenter";
    public static final String TYPE_WAIT = "wait";

    //注册接收广播接收器
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Only read and written through isPrivateExitFlag and setPrivateExitFlag; nothing else in this
     * class uses it.
     */
    private boolean mPrivateExitFlag=false;
    /**
     * Permissions the user denied while the system would still show a rationale; kept for the
     * activity's lifetime so a later denial without rationale is treated as permanent. It is never
     * cleared here, and the same permission can be added more than once.
     */
    private List<String> tempDeniedPermissionsList=new ArrayList<>();
    /**
     * View references filled in onCreate; the buttons are checked for null there before listeners
     * are attached.
     */
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    Button backBtn;
    Button closeBtn;

    /**
     * Pass-through override that adds no behaviour.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pass-through override that adds no behaviour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //根据当前fragment判断是否显示关闭按钮并处理好位置
    private void resetCloseBtnLayout() {
        // Lets the fragment now in frameLayout decide the close button from its webview's original
        // URL; a missing fragment, a non-BaseFragment or a BaseFragment without a webview leaves
        // the layout unchanged. Called after the close button removes a fragment and from
        // onFragmentViewDestroyed.
        PnLog.d(TAG,"判读是否显示关闭按钮...");
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (currentFragment==null){
            PnLog.d(TAG,"currentFragment is null , return");
            return;
        }
        PnLog.d(TAG,"当前fragment，currentFragment："+currentFragment.toString());
        if (currentFragment instanceof BaseFragment) {
            BaseFragment baseFragment=(BaseFragment) currentFragment;
            if (baseFragment.getPnWebview()!=null){
                String originalUrl=baseFragment.getPnWebview().getOriginalUrl();
                PnLog.d(TAG,"当前fragment，originalUrl："+originalUrl);
                baseFragment.showCloseBtnLayout(originalUrl);
            }else {
                PnLog.d(TAG,"mBaseFragment.getPnWebview() is null");
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls, which return null until the layout is set.
        setContentView(R.layout.pn_activity_main);
        frameLayout=findViewById(R.id.frameLayout);
        btnLayout=findViewById(R.id.btnLayout);
        backBtn=findViewById(R.id.backBtn);
        closeBtn=findViewById(R.id.closeBtn);
        //获取刘海高度放进缓存里面
        getNotchHeight();
        // The workaround is attached only in landscape; portrait screens keep the default input
        // resizing.
        if (PnUtils.getScreenOrientation(this)==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            PnLog.d(TAG,"输入框页面自适应高度");
            AndroidBug5497Workaround.assistActivity(this);
        }

        if (backBtn!=null){
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PnLog.d(TAG,"点击返回按钮");
                    // Routes the on-screen back button through the same script-first path as the
                    // hardware back key.
                    onBackPressed();
                }
            });
        }

        if (closeBtn!=null){
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks while the button is hidden, so the fragment stack is changed
                    // only when the user can see the button.
                    if (v.getVisibility()!= View.VISIBLE){
                        PnLog.d(TAG,"不显示关闭按钮。");
                        return;
                    }
                    //点击关闭按钮，关闭当前fragment
                    Runnable runnable=new Runnable() {
                        @Override
                        public void run() {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                            if (currentFragment==null){
                                PnLog.e(TAG,"curFragment is null , return!");
                                return;
                            }
                            if (currentFragment instanceof BaseFragment) {
                                BaseFragment curFragment=(BaseFragment) currentFragment;

                                PnLog.d(TAG,"closeBtn , close start...");
                                SingleFragmentManager singleFragmentManager=curFragment.getSingleFragmentManager();
                                if (singleFragmentManager !=null){
                                    PnLog.v(TAG,"closeBtn , 关闭 Fragment: "+curFragment+"before, fragments num:"+singleFragmentManager.getFragmentNum());
                                    // After removal, an empty manager finishes the activity;
                                    // otherwise the close button is recomputed for the fragment
                                    // now on top, e.g. two fragments become one and
                                    // resetCloseBtnLayout runs.
                                    singleFragmentManager.removeFragment(curFragment);
                                    PnLog.v(TAG,"closeBtn , after, fragments num:"+singleFragmentManager.getFragmentNum());
                                    if (singleFragmentManager.getFragmentNum()==0){
                                        PnLog.d(TAG,"closeBtn , close 关闭页面");
                                        singleFragmentManager.finishActivity();
                                    }else {
                                        resetCloseBtnLayout();
                                    }
                                }
                                PnLog.d(TAG,"closeBtn , close end.");
                            }else {
                                PnLog.e(TAG,"curFragment is not BaseFragment , return!");
                            }
                        }
                    };
                    JsUtils.executeMain(runnable);
                }
            });
        }
        // Registered before any fragment is shown, so the first fragment's lifecycle events are
        // also observed.
        registerFragmentLifecycleCallbacks();
        Intent intent = getIntent();
        if (intent!=null){
            String stringType=intent.getStringExtra("type");
            Bundle mBundle=intent.getBundleExtra("bundle");
            PnLog.d(TAG,"打开页面类型："+stringType);

            // Payment, user center, bug report, service, app review, login and URL types all pass
            // the caller's bundle to the same BaseFragment unchanged.
            if (TextUtils.equals(stringType,TYPE_PAYMENT)){
                initFragment(mBundle);
            }else if (TextUtils.equals(stringType,TYPE_USERCENTER)||TextUtils.equals(stringType, TYPE_BUGREPORT)){
                initFragment(mBundle);
            }else if (TextUtils.equals(stringType,TYPE_OPEN_SERVICE)){
                initFragment(mBundle);
            }else if (TextUtils.equals(stringType,TYPE_STOREREVIEW)){
                // Store review ignores the caller's bundle and builds its own with a fixed URL to
                // a page bundled in the app's assets.
                Bundle bundle=new Bundle();
                bundle.putString("url","file:///android_asset/alralor/ui/assets/html/pages/storereview.html");

                initFragment(bundle);
            }else if (TextUtils.equals(stringType,TYPE_APP_REVIEW)){
                initFragment(mBundle);

            }else if (TextUtils.equals(stringType,TYPE_REQUEST_LOGIN)){
                initFragment(mBundle);
            }else if (TextUtils.equals(stringType,TYPE_REQUEST_SMS_LOGIN)){
                //在onResume中处理
            }else if (TextUtils.equals(stringType,TYPE_REQUEST_EMAIL_LOGIN)){
                //在onResume中处理
            }else if (TextUtils.equals(stringType,TYPE_PERMISSION)){
                //在onResume中处理
            }else if (TextUtils.equals(stringType,TYPE_OPEN_URL)){
                initFragment(mBundle);
            }
            else {
                // A missing or unknown type falls back to deeplink handling, and then to the main
                // page.
                PnLog.d(TAG,"dataString: "+intent.getDataString());
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    PnLog.d(TAG,"scheme: "+scheme+"  host："+data.getHost());
                    // The scheme is matched by substring, so any scheme containing "alralor" is
                    // accepted.
                    if (scheme != null && scheme.contains("alralor")) {
                        PnLog.d(TAG,"start launchIntent by deeplink!");
                        // A link without any of the action keywords only brings the app's launcher
                        // activity to the front, and this activity finishes without showing a
                        // page.
                        if (onlyOpenApp(data.toString())) {
                            //Deeplink直接拉起应用
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            startActivity(launchIntent);
                            finish();
                            return;
                        }
                        String action=data.toString();
                        // An authorize link while signed out also launches the app, and
                        // parseAction then records the link instead of opening it.
                        if (!TextUtils.isEmpty(action)&&action.contains("authorizeIntent")){
                            if (!Api.isSigned()){
                                PnLog.d(TAG,"authorizeIntent,未登录,唤起应用");
                                //Deeplink直接拉起应用
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                startActivity(launchIntent);
                            }
                        }
                        // parseAction is static and works through the application context, so this
                        // activity can finish right after without ever showing a fragment.
                        parseAction(data.toString());
                        finish();
                        return;
                    }
                }
                // Reached when there is no data URI or its scheme does not match; shows the main
                // page.
                initLoginFragment();
            }
        }else {
            initLoginFragment();
        }


    }

    /**
     * 获取刘海高度
     */
    private void getNotchHeight() {
        // Writes the left safe inset to PnSP under "safeInsetLeft" only in landscape, on API 28 or
        // later, and when the cutout reports bounding rects; in every other case nothing is
        // written, so any earlier stored value stays.
        try {
            if (PnUtils.getScreenOrientation(this)!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                PnLog.d(TAG,"竖屏不需要获取刘海高度");
                return;
            }
            View decorView = getWindow().getDecorView();
            // Posting to the decor view delays the read until the view is attached, when
            // getRootWindowInsets can return real insets.
            decorView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                WindowInsets insets = decorView.getRootWindowInsets();
                                if (insets != null) {
                                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                                        DisplayCutout displayCutout = insets.getDisplayCutout();
                                        if (displayCutout != null) {
                                            List<Rect> rects = displayCutout.getBoundingRects();
                                            if (rects != null && rects.size() != 0) {
                                                // In landscape a cutout on the left edge shows up as
                                                // a left inset, e.g. a cutout 80 px deep on that
                                                // side stores 80; a cutout on the right side stores
                                                // 0.
                                                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                                                PnSP.put("safeInsetLeft", safeInsetLeft);
                                                PnLog.d(TAG,"获得刘海高度："+safeInsetLeft);

                                            } else {
                                                PnLog.d(TAG,"rects==null || rects.size()==0,不是缺口屏");
                                            }

                                        }else {
                                            PnLog.d(TAG,"没获得刘海高度："+0);

                                        }
                                    }

                                }else {
                                    PnLog.d(TAG,"未获得刘海高度："+0);


                                }
                            }

                        }
                    }
            );
        } catch (Exception e) {
            PnLog.d(TAG,"获取刘海高度发生异常："+0);
            e.printStackTrace();
        }
    }

    /**
     * Logs every fragment lifecycle event; the final true argument makes the callbacks fire for
     * child fragments as well. Only the view-destroyed event changes any state.
     */
    private void registerFragmentLifecycleCallbacks() {
        final FragmentManager fm = getSupportFragmentManager();
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentPreAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreAttached()  " + f.toString());
            }

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentAttached()  " + f.toString());
            }

            @Override
            public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentPreCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreCreated()  " + f.toString());
            }

            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentCreated()  " + f.toString());
            }

            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentActivityCreated()  " + f.toString());
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewCreated()  " + f.toString());
            }

            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                super.onFragmentStarted(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStarted()  " + f.toString());
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                super.onFragmentResumed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentResumed()  " + f.toString());
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                super.onFragmentPaused(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPaused()  " + f.toString());
            }

            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                super.onFragmentStopped(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStopped()  " + f.toString());
            }

            @Override
            public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentSaveInstanceState()  " + f.toString());
            }

            // Any fragment's view being destroyed, including a nested one, makes the close button
            // be recomputed for whatever fragment is now in frameLayout.
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewDestroyed()  " + f.toString());
                //重新判断关闭按钮的显示
                resetCloseBtnLayout();
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDestroyed()  " + f.toString());

            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDetached()  " + f.toString());

            }
        }, true);

    }
    private boolean onlyOpenApp(String deeplink) {
        if (TextUtils.isEmpty(deeplink)){
            PnLog.d(TAG,"唤起app...");
           return true;
        }
        if (deeplink.contains("action")||
                deeplink.contains("productIdentifier")||
                deeplink.contains("authorizeIntent")) {
            PnLog.d(TAG,"不需要唤起app...");
            return false;
        }else {
            PnLog.d(TAG,"唤起app.");
            return true;
        }
    }

    public static void parseAction(String deeplink) {
        PnLog.d(TAG,"解析deeplink...");
        if (TextUtils.isEmpty(deeplink)){
            PnLog.w(TAG,"解析deeplink>> "+"uri is empty,return");
            return;
        }
        if (!deeplink.contains("action")&&
                !deeplink.contains("productIdentifier")&&
                !deeplink.contains("authorizeIntent")) {
            PnLog.w(TAG,"解析deeplink>> "+"uri不符合要求");
            return;
        }
        Uri deeplinkUri=Uri.parse(deeplink);
        String action = deeplinkUri.getQueryParameter("action");
        PnLog.d(TAG,"解析deeplink>> "+"action= "+action);
        if (TextUtils.equals(action,"purchaseIntent")){
            String productIdentifier = deeplinkUri.getQueryParameter("productIdentifier");
            PnLog.d(TAG,"解析deeplink>> "+"发送充值广播， productid: "+productIdentifier);

            // Sent through the application context with a fixed action string; the receivers that
            // handle it are registered elsewhere.
            Intent intent=new Intent("AlraLorRequestPaymentNotification");//广播action
            intent.putExtra("productid", productIdentifier);
            PnApplication.mPnApplication.sendBroadcast(intent);//发送广播
        }else if (TextUtils.equals(action,"authorizeIntent")){
            String url = deeplinkUri.getQueryParameter("url");
            PnLog.d(TAG,"解析deeplink>> "+"authorizeIntent,url: "+url);

            // Signed in: the stored jwt is appended to the target URL and the result is opened
            // outside the app.
            if (Api.isSigned()){
                // Read with an empty default, so a missing token still produces a "jwt=" parameter
                // with no value.
                String jwt=(String) PnSP.get("jwt","");
                if (TextUtils.isEmpty(url)){
                    PnLog.e(TAG,"解析deeplink>> "+"url is empty,please check service config!");
                    return;
                }
                // The session token goes only to an https url on the authorize_host of config.json.
                Uri authorizeUri=Uri.parse(url);
                // Both scheme and host are compared with TextUtils.equals, so either one differing
                // from the expected value stops the method before the token is added.
                if (!TextUtils.equals(authorizeUri.getScheme(),"https")||!TextUtils.equals(authorizeUri.getHost(),PnConfigParameterUtil.getConfig("authorize_host"))){
                    PnLog.e(TAG,"解析deeplink>> "+"url is not on authorize_host,please check config.json!");
                    return;
                }
                StringBuffer buffer=new StringBuffer(url);
                if (!url.contains("?")){
                    PnLog.d(TAG,"解析deeplink>> "+"url canot contains '?' ");
                    buffer.append("?");
                }
                buffer.append("&");
                buffer.append("jwt=");
                buffer.append(jwt);
                PnLog.d(TAG,"解析deeplink>> "+"authorizeIntent append jwt: "+url);
                PnUtils.startUrlByBrowser(PnApplication.mPnApplication,buffer.toString(),true);
               }else {
                // Signed out: shows a translated error message and keeps the whole link in
                // PnApplication.tempCache under "authorizeIntent"; nothing in this class reads it
                // back.
                PnLog.i(TAG,"解析deeplink>> "+"未登录，给出提示");
                PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
                PnApplication.tempCache.put("authorizeIntent",deeplink);
                PnLog.d(TAG,"记录deeplink链接，登录完成附带jwt后跳转."+deeplink);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the onResume that follows see the new extras; only the types handled in
        // onResume react to a new intent, while the onCreate types are not dispatched again.
        super.onNewIntent(intent);
        PnLog.d_out(TAG, "onNewIntent()");
        if (intent != null) {
            String stringType=intent.getStringExtra("type");
            PnLog.d(TAG, "onNewIntent result: " + stringType + " extra: " + intent.getStringExtra("extra"));
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        // A new receiver is registered on every resume; registBroadcast unregisters the previous
        // one first, so at most one is active.
        super.onResume();
        //监听广播
        registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "AlraLorPassportNotification")){
                    PnLog.d(TAG,"PnMainActivity接收到登录广播");
                    // The notification permission is requested at most once: only when account
                    // info exists, and then the PnSP flag blocks any later request.
                    if (AlraLor.getAccountInfo()!= null&&!(Boolean) PnSP.get("request_notification_over",false)) {
                        PnUtils.requestPostNotificationsPermission(PnMainActivity.this);
                        PnSP.put("request_notification_over",true);
                    }
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            String type=intent.getStringExtra("type");
            // The permission page opens only when extra is "sdk"; extra is then set to empty so
            // later resumes do not reopen it, while the type stays in place.
            if (TextUtils.equals(type,PnMainActivity.TYPE_PERMISSION)&&TextUtils.equals("sdk",intent.getStringExtra("extra"))){
                        requestPermissionFragment();
                        //接收完成
                        intent.putExtra("extra","");

            }else if (TextUtils.equals(type,PnMainActivity.TYPE_REQUEST_SMS_LOGIN)){
                // The SMS and email login types remove "type" instead, so each page opens only
                // once per intent.
                requestSmsLoginFragment();
                intent.removeExtra("type");
            }
            if (TextUtils.equals(type,PnMainActivity.TYPE_REQUEST_EMAIL_LOGIN)){
                requestEmailLoginFragment();
                intent.removeExtra("type");
            }
        }

    }

    /**
     * Keeps at most one receiver, and it listens only for the passport notification action.
     */
    private void registBroadcast(BroadcastReceiver broadcastReceiver){
        //先取消之前注册的接收器，避免重复注册
        if (mBroadcastReceiver!=null){
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver=broadcastReceiver;
        IntentFilter myIntentFilter = new IntentFilter();

        myIntentFilter.addAction("AlraLorPassportNotification");
        PnLog.d(TAG,"注册广播接收器");
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PnLog.d(TAG, String.format(Locale.CHINA,"onActivityResult(%s , %s)", requestCode, resultCode));
        // Every helper receives every result and decides by requestCode; the Tencent helper is
        // called only when present, and the Huawei helpers only on HarmonyOS.
        GoogleHelper.onActivityResult(this,requestCode, resultCode, data);
        if (TencentHelper.hasTencent()){
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        if (HuaweiHelper.isHarmonyOS()){
            HuaweiLoginHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
            HuaweiIAPHelper.getInstance().onActivityResult(this,requestCode, resultCode, data);
        }
    }

    //android系统6.0以上权限处理回调接口
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first permission and its first result are considered. Granted: reported with
        // its grant code. Denied with a rationale still allowed: recorded in
        // tempDeniedPermissionsList, saved as denied and reported. Denied without a rationale
        // after an earlier denial: reported as 100 and saved as prohibited. Denied without a
        // rationale and never denied before: saved as denied and reported. Below API 23, a denial
        // is reported with no classification.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PnLog.d(TAG,"接受权限请求结果：");
        if (requestCode==Api.REQUEST_PERMISSION_CODE){
            if (permissions != null && permissions.length != 0) {
                if (grantResults == null || grantResults.length == 0) {
                    PnLog.e(TAG,"您收到空的结果数组，视为取消。");
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean isAskAgain=false;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        isAskAgain=shouldShowRequestPermissionRationale(permissions[0]);
                        if (isAskAgain){
                            PnLog.d(TAG,"请求权限被拒绝");
                            tempDeniedPermissionsList.add(permissions[0]);

                        }
                        // Api's stored record covers denials from earlier runs, which
                        // tempDeniedPermissionsList, kept only for this activity instance, does
                        // not.
                        boolean isDeniedPermission = Api.getInstance().isDeniedPermission(permissions[0]);
                        if (!isAskAgain&&(tempDeniedPermissionsList.contains(permissions[0])||isDeniedPermission)){
                            PnLog.d(TAG,"已经禁止权限");
                            //100：权限已被永久禁止
                            Api.getInstance().onRequestPermissionsResult(permissions[0], 100);
                            Api.getInstance().saveProhibitPermission(permissions[0]);
                            return;
                        }else {
                            Api.getInstance().saveDeniedPermission(permissions[0]);
                        }

                    }
                    PnLog.d(TAG,"是否禁止，是否允许显示系统授权UI "+isAskAgain);
                }
                Api.getInstance().onRequestPermissionsResult(permissions[0], grantResults[0]);

            }else{
                PnLog.e(TAG,"您收到空的权限数组，视为取消。");

            }
        }
    }



    @Override
    protected void onDestroy() {
        // The field is not cleared after unregistering.
        super.onDestroy();
        //取消注册广播监听
        if (mBroadcastReceiver!= null){
            PnLog.d(TAG,"取消注册广播接收器");
            unregisterReceiver(mBroadcastReceiver);
        }

    }

    /**
     * Each call creates its own SingleFragmentManager over the same container and the activity's
     * fragment manager.
     */
    private void initFragment(Bundle bundle){
        SingleFragmentManager fragmentManager=new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        fragmentManager.show(BaseFragment.class,bundle, false);
    }


    /*主页面*/
    private void initLoginFragment(){
        /*构造加载地址*/
        PnLog.v(TAG,"LoginFragment()");
        // The main page takes its parameters from PnFragmentParamsHelper and does not use the
        // intent's bundle.
        Bundle bundle= PnFragmentParamsHelper.getMainParams();
        SingleFragmentManager manager=new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        manager.show(BaseFragment.class,bundle, false);
    }

    /*申请登录页面*/
    private void requestSmsLoginFragment(){
        // With extra "bind" the login page is shown on top of the current page; with any other
        // value, including none, it replaces it.
        PnLog.v(TAG,"requestLoginFragment");
        Bundle bundle= PnFragmentParamsHelper.getRequestSmsLoginParams(getIntent());
        String extra=getIntent().getStringExtra("extra");
        SingleFragmentManager manager=new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        if (!TextUtils.equals(extra,"bind")){
            manager.replaceFragment(BaseFragment.class,bundle);
        }else {
            manager.show(BaseFragment.class,bundle, false);
        }
    }
    /*申请登录页面*/
    private void requestEmailLoginFragment(){
        // Same rule as the SMS page: "bind" shows the email login page on top, anything else
        // replaces the current page.
        PnLog.v(TAG,"requestEmailLoginFragment");
        Bundle bundle= PnFragmentParamsHelper.getRequestEmailLoginParams(getIntent());
        String extra=getIntent().getStringExtra("extra");
        SingleFragmentManager manager=new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        if (!TextUtils.equals(extra,"bind")){
            PnLog.d(TAG,"requestEmailLoginFragment,replaceFramment");
            manager.replaceFragment(BaseFragment.class,bundle);
        }else {
            PnLog.d(TAG,"requestEmailLoginFragment,show");

            manager.show(BaseFragment.class,bundle, false);
        }
    }
    /*申请权限页面*/
    private void requestPermissionFragment(){
        // Uses PnPermissionFragment rather than BaseFragment, with its parameters built from the
        // current intent.
        PnLog.v(TAG,"requestPermissionFragment()");
        Bundle bundle= PnFragmentParamsHelper.getRequestPermissionParams(getIntent());
        SingleFragmentManager manager=new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        manager.show(PnPermissionFragment.class,bundle, true);
    }

    /*拦截返回按钮*/
    @Override
    public void onBackPressed() {
        // Every back press, hardware or on-screen, goes to the page script first.
        proceeBackNavigation();
    }

    /**
     * Walks the fragments from last added to first; the first visible BaseFragment gets a script
     * call and the method returns, so no native back handling runs on this path.
     */
    public void proceeBackNavigation(){
        PnLog.d(TAG,"点击返回按钮，通知JS处理返回按钮事件");

        FragmentManager fragmentManager=getSupportFragmentManager();
        List<Fragment> fragmentList=fragmentManager.getFragments();
        if (fragmentList==null||fragmentList.size()==0){
            PnLog.d(TAG,"页面中不存在fragments，执行原生返回按钮事件");
            backNavigation();
            return;
        }
        // Reverse order finds the topmost visible fragment first.
        for (int i=fragmentList.size()-1;i>=0;i--){
            Fragment fragment=fragmentList.get(i);
            if (fragment != null && fragment.isVisible()){
                //只有BaseFragment需要处理返回
                if (fragment instanceof BaseFragment){
                    PnWebView pnWebView=((BaseFragment) fragment).getPnWebview();
                    //交给js处理返回操作
                        String javascript="javascript:AlraLor.proceeBackNavigation()";
                        PnLog.w(TAG,"JS处理返回事件callJs>> " + javascript);
                        JsUtils.executeMain(new CallJsThread(pnWebView,javascript));
                        return;
                }



            }
        }

        // Reached when there are no fragments or none visible is a BaseFragment.
        PnLog.d(TAG,"页面中不存在BaseFragment，执行原生返回按钮事件");
        backNavigation();

    }

    /**
     * Runs on the UI thread so it can be called from any thread. The order is PnBackHandlerHelper
     * first, then onBackEvent, then the default back handling; calling super.onBackPressed keeps
     * this from going back into the overridden onBackPressed and the script path.
     */
    public void backNavigation(){
        PnLog.d(TAG,"开始执行原生返回按钮事件");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PnBackHandlerHelper.handleBackPress(PnMainActivity.this)) {

                    // 1 事件交给应用Fragment处理，handleBackPress会先处理Activity之上的所有Dialog，然后处理Activity的fragment
                    return;
                } else {
                    if (onBackEvent()) {
                        //2处理返回操作
                        return;
                    }else{
                        // 3 fragment和dialog都不处理，直接走回退操作
                        PnMainActivity.super.onBackPressed();
                    }
                }
            }
        });
    }

    /*返回时逻辑*/
    private boolean onBackEvent() {
        // Only the last fragment in the list is examined. A wait page or a page with its close
        // hidden hands off to PnUtils.isExitGame and consumes the event; otherwise the webview
        // goes back only when two steps of history exist.
        FragmentManager fragmentManager=getSupportFragmentManager();
        List<Fragment> fragmentList=fragmentManager.getFragments();
        if (fragmentList==null||fragmentList.size()<=0){
            return false;
        }
        Fragment currentFragmet=fragmentList.get(fragmentList.size()-1);
        if (currentFragmet != null && currentFragmet.isVisible()){
            //只有BaseFragment点击返回才有可能需要执行回退,但需要区分页面是否是等待页面
            if (currentFragmet instanceof BaseFragment){
                if (TextUtils.equals(currentFragmet.getClass().getName(),PnWaitFragment.class.getName())){
                    PnUtils.isExitGame(this);
                    return true;
                }
                PnLog.d(TAG,"处理返回操作>> onKeyDown: currentFragmet: "+currentFragmet.getClass().getName());

                BaseFragment baseFragment=(BaseFragment) currentFragmet;
                if (baseFragment.isHiddenClose()){
                    PnUtils.isExitGame(this);
                    return true;
                }

                PnWebView pnWebView=baseFragment.getPnWebview();
                // Example: history a, b, c with c showing allows -2, so goBack moves to b; history
                // a, b with b showing does not, so the last-fragment check below runs.
                if (pnWebView.canGoBackOrForward(-2)){
                    PnLog.d(TAG,"处理返回操作>> pnWebView canGoBackOrForward(-2): "+pnWebView.canGoBackOrForward(-2));
                    pnWebView.goBack();
                    PnLog.d(TAG,"处理返回操作>> pnWebView canGoBackOrForward(-2): "+pnWebView.canGoBackOrForward(-2));
                    return true;

                }else {
                    PnLog.d(TAG,"处理返回操作>> "+"pnWebView can not GoBack!");
                    // Finishes when one back-stack entry or one fragment remains, then still
                    // returns false, so backNavigation also runs the default back handling.
                    if (getSupportFragmentManager().getBackStackEntryCount()==1
                            ||fragmentList.size()==1){
                        PnLog.d(TAG,"处理返回操作>> "+"pnWebView can not GoBack , last one fragment,finish!");
                        finish();
                    }

                }
            }
        }
        // A hidden fragment that is not a BaseFragment finishes its host activity; the method
        // still returns false.
        if (currentFragmet != null && !(currentFragmet instanceof BaseFragment)&&!currentFragmet.isVisible()){
            currentFragmet.getActivity().finish();

        }
        return false;
    }


    /**
     * Plain accessor for mPrivateExitFlag.
     */
    public boolean isPrivateExitFlag() {
        return mPrivateExitFlag;
    }

    public void setPrivateExitFlag(boolean privateExitFlag) {
        mPrivateExitFlag = privateExitFlag;
    }
}
