/*
 * Hosts a PnWebView in a fragment that takes its url, page data and page type from the fragment
 * arguments. onCreateView inflates the layout, registers a JsApi bridge and, for the "main" type,
 * starts the one-tap login helpers. onViewCreated then checks anti-addiction and close-button
 * state before onSetPnWebview installs the clients and calls loadUrl. The WebViewClient sends
 * navigation through shouldOverrideUrlLoadingInner, which hands non-web schemes to other apps, the
 * store or a browser, and sends main-frame load failures to a bundled error page. The fields
 * canBack, hiddenClose and isReceivedError, set by those callbacks, decide what onBackPressed
 * does, and onDestroy tears the WebView down and may resume anti-addiction.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.backHandler.IFragmentBackHandler;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBackPressed returns true when this fragment deals with the back press itself, and false to
 * leave the press unhandled.
 */
public class BaseFragment extends Fragment implements IFragmentBackHandler {

    private static final String TAG = "AlraLor BaseFragment";
    //控制关闭按钮是否显示
    private boolean hiddenClose = false;
    protected PnWebView pnWebview;
    protected View webviewLayoutView;
    protected SingleFragmentManager singleFragmentManager;

    /**
     * Set by openErrorHtml when a main-frame load fails. onPageStarted clears it for any url that
     * does not contain "error.html", so it stays true while the error page itself loads; while it
     * is true, every back press goes to PnUtils.isExitGame.
     */
    boolean isReceivedError = false;

    private boolean isClose = false;
    /**
     * Mirrors the last value passed to setShowCloseLayout and is written before any null check, so
     * it updates even when no activity or close layout exists; onBackPressed returns false when it
     * is true.
     */
    private boolean canBack = false;
    /**
     * Only stored and returned through getTempAction and setTempAction; nothing in this class
     * reads it.
     */
    private String tempAction = "";

    /**
     * Schemes that the WebView loads itself; shouldOverrideUrlLoadingInner intercepts every other
     * scheme.
     */
    private final List<String> HTTP_SCHEMES =
            Arrays.asList("http", "https", "file");
    /**
     * Set in onViewCreated when PnApplication.checkAntiAddiction accepts the starting url, so
     * onDestroy knows to call checkRestartAntiAddiction.
     */
    public boolean disableAntiAddiction;
    /**
     * Starts true, can be overridden by the "openBilling" argument, and is forced false when
     * PnUtils.isCN(); the final value is passed to JsApi once, in onCreateView.
     */
    boolean openBilling = true;
    /**
     * Page type from the "type" argument; "main" triggers login-helper setup and hides the close
     * button. It is separate from getPageType, which reads "target" from the "result" JSON.
     */
    private String type = "";

    public void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.singleFragmentManager = singleFragmentManager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    public PnWebView getPnWebview() {
        return pnWebview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PnLog.d(TAG, "onCreateView()");
        // Inflated without a parent view; the fragment framework attaches the returned view.
        webviewLayoutView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = webviewLayoutView.findViewById(R.id.pnWebview);
        pnWebview.setBackgroundColor(Color.TRANSPARENT);

        //注册给javascript调用native回调方法
        if (getArguments() != null && getArguments().containsKey("openBilling")) {
            openBilling = getArguments().getBoolean("openBilling");
        }

        // Applied after the argument is read, so in the CN case the argument can never turn
        // billing on.
        if (PnUtils.isCN()) {
            openBilling = false;
        }

        // Page scripts reach the bridge under the name AlraLorNative, and it is built with the
        // final openBilling value. It is added here, before onViewCreated issues the first
        // loadUrl.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this, openBilling), "AlraLorNative");

        if (null != getArguments()) {
            if (getArguments().containsKey("type")) {
                type = getArguments().getString("type");
                PnLog.d(TAG,"页面类型："+type);
                // Only the "main" page prepares one-tap login, and only for the providers that
                // PnUtils.containProvider reports.
                if (TextUtils.equals(type, "main")) {
                    if (PnUtils.containProvider("atauth")) {
                        PnLog.d(TAG,"初始化阿里一键登录");
                        AliMobileLoginHelper.getInstance(getContext(), null, Api.getAliAuthSdkinfo());
                    }

                    if (PnUtils.containProvider("ntauth")) {
                        PnLog.d(TAG,"初始化网易一键登录");
                        // Catches Error rather than Exception, so an Error thrown while getting
                        // the NeteaseQuicklogin instance or prefetching is logged and view
                        // creation goes on; exceptions are not caught here.
                        try {
                            NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(getContext());
                            if (neteaseQuicklogin != null) {
                                //预取号
                                neteaseQuicklogin.prefetchMobileNumber();
                            }
                        } catch (Error error) {
                            PnLog.d(TAG,"初始化网易一键登录发生错误");
                            error.printStackTrace();
                        }
                    }
                }
            }
        }

        // Runs after the arguments are read; it only acts when the "result" target is bugReport.
        screenOrientation();
        return webviewLayoutView;
    }

    // bugReport 页面按配置切换为竖屏
    private void screenOrientation() {
        if (TextUtils.equals(getPageType(), "bugReport")) {
            // Orientation changes only when custom_orientation is exactly "portrait" and the
            // device is not on API 26; any other value leaves the activity's orientation as it is.
            String screen = PnConfigParameterUtil.getConfig("custom_orientation");
            PnLog.d(TAG, "配置屏幕方向: " + screen);

            // Android 8.0（API 26）上不设置屏幕方向
            if (TextUtils.equals(screen, "portrait") && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * 获取跳转页面类型
     *
     * @return 页面类型
     */
    private String getPageType() {
        // Returns "" when there are no arguments, when "result" is empty, when it is not valid
        // JSON, or when it has no "target"; for example {"target":"bugReport"} yields "bugReport".
        if (getArguments() == null) {
            PnLog.e(TAG, "getPageType() , 获取页面参数失败，return");
            return "";
        }
        String resultJson = getArguments().getString("result");
        PnLog.d(TAG, "页面接收到参数: " + resultJson);
        if (TextUtils.isEmpty(resultJson)) {
            return "";
        }
        try {
            JSONObject resultJsonObj = new JSONObject(resultJson);
            if (resultJsonObj != null && resultJsonObj.has("target")) {
                String target = resultJsonObj.getString("target");
                PnLog.d(TAG, "target: " + target);
                return target;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PnLog.d(TAG, "onViewCreated()");
        // type was filled in onCreateView, which runs before this, so the main page hides its
        // close button here; the visibility change itself is posted to the UI thread.
        if (TextUtils.equals(type, "main")) {
            setHiddenClose(true);
        }

        //获取传递的url参数
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面参数失败，页面显示空白！return");
            return;
        }
        String url = getArguments().getString("url");

        // Decided once per fragment from the starting url; later navigation inside the WebView
        // does not change disableAntiAddiction.
        if (PnApplication.checkAntiAddiction(url)) {
            //暂停防沉迷
            PnLog.d(TAG, "暂停防沉迷功能");
            disableAntiAddiction = true;
        }

        //检查关闭按钮状态
        PnUtils.checkCloseBtnStatus(this, url);

        // The WebView is configured and the load is issued only after the anti-addiction and
        // close-button checks.
        onSetPnWebview();

        // When a saved state bundle exists, the WebView state is restored from it after the
        // initial loadUrl has been issued.
        if (savedInstanceState != null) {
            pnWebview.restoreState(savedInstanceState);
        }
    }

    /**
     * 进行webview的设置
     */
    private void onSetPnWebview() {
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面参数失败，return");
            return;
        }
        // Both values are null when their keys are absent; result is stored on the PnWebView as
        // page data before any load begins.
        String url = getArguments().getString("url");
        String result = getArguments().getString("result");

        PnLog.d(TAG, "loadurl: " + url + "\n resultParams:" + result);

        //流程数据设置
        pnWebview.setPageData(result);

        // Dark-mode controls differ by API level: 33 and above use setAlgorithmicDarkeningAllowed,
        // 29 to 32 use setForceDark, and both stop the platform from darkening page colours; below
        // 29 nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pnWebview.getSettings().setAlgorithmicDarkeningAllowed(false);
            } else {
                pnWebview.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }

        pnWebview.setWebViewClient(new WebViewClient() {
            /**
             * 在网页加载前，判断是否要拦截url
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // url stays "" when the request or its Uri is null, and
                // shouldOverrideUrlLoadingInner does not intercept an empty url.
                String url = "";
                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }
                PnLog.d(TAG, "shouldOverrideUrlLoading url=" + (request != null ? request.getUrl().toString() : ""));
                // These request details are only logged; they play no part in the decision.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (request != null) {
                        String requestMsg = "getMethod:" + request.getMethod()
                                + " getRequestHeaders:" + request.getRequestHeaders()
                                + " isForMainFrame:" + request.isForMainFrame()
                                + " hasGesture:" + request.hasGesture();
                        PnLog.d(TAG, "requestMsg info: " + requestMsg);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
                        }
                    }
                }

                // Returning true tells the WebView the navigation was handled here and must not be
                // loaded; otherwise the default client behaviour decides.
                if (shouldOverrideUrlLoadingInner(url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "onPageStarted:  " + url);
                // Any page other than the error page clears the error flag, so once the user
                // leaves the error page back presses follow the normal rules again.
                if (!url.contains("error.html")) {
                    isReceivedError = false;
                }
                // Recomputed on every page start, so the close button follows whichever url is
                // loading.
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                PnLog.e(TAG, "onReceivedError:getUrl: " + request.getUrl() + " isForMainFrame: " + request.isForMainFrame());
                String errDescription = "";
                // The description is only read on API 23 and above, so below that errDescription
                // stays "" and the cache-miss check never matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    errDescription = error.getDescription().toString();
                    PnLog.e(TAG, "onReceivedError:" + "getErrorCode: " + error.getErrorCode() + " getDescription: " + error.getDescription());
                }
                // A net::ERR_CACHE_MISS failure returns before the error page is opened, leaving
                // the current page in place.
                if (TextUtils.equals(errDescription, "net::ERR_CACHE_MISS")) {
                    PnLog.e(TAG, "onReceivedError: 特殊判断，不处理");
                    return;
                }
                // Subresource failures, such as images or scripts, are only logged; only a
                // main-frame failure replaces the page.
                if (request.isForMainFrame()) {
                    PnLog.e(TAG, "加载url发生错误，打开提示页面");
                    openErrorHtml(request, error);
                }
            }
        });
        pnWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                PnLog.d(TAG, "onConsoleMessage 页面加载发生JS错误");
                // Every console message is logged as an error line whatever its level, in the form
                // LEVEL:"message", source:file(line).
                if (null != consoleMessage) {
                    String errorMsg = consoleMessage.messageLevel() + ":" +
                            "\"" + consoleMessage.message() + "\", " + "source:" +
                            consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")";
                    PnLog.e(TAG, "js errorMsg: " + errorMsg);
                }

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Keeps the callback until onActivityResultAboveL answers it; returning true tells
                // the WebView the chooser is handled here. A second call before the result arrives
                // replaces the stored callback.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

        });

        //最后执行loadUrl
        pnWebview.loadUrl(url);
    }

    /**
     * Pending file-chooser callback: non-null only between onShowFileChooser and the matching
     * result, and set back to null once answered.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that ties onActivityResult back to the chooser started in
     * openImageChooserActivity.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        startActivityForResult(Intent.createChooser(i, "Image Video Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        PnLog.i(TAG, "onActivityResult");
        // Results for other request codes, or arriving when no callback is waiting, are passed
        // over.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != uploadMessageAboveL) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Repeats the caller's check, so a direct call with another code or with no pending
        // callback does nothing.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) return;

        // results stays null on cancel or when the intent carries no data, and the WebView takes a
        // null array as no file chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple picks arrive as ClipData; two selected items give a two-element array
                // holding their Uris in order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string, when present, replaces any ClipData list with a one-element
                // array, so it wins over the multi-pick result.
                if (dataString != null) results = new Uri[] { Uri.parse(dataString) };
            }
        }
        // Answers the stored callback and then clears it, so the next chooser call stores a fresh
        // one.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Check if we should override url loading as needed.
     *
     * @param url loading url
     * @return true = should interrupt url loading
     *         false = continuous loading
     */
    protected boolean shouldOverrideUrlLoadingInner(final String url) {
        // Stays false, letting the WebView load the url, for an empty url and for the http, https
        // and file schemes.
        boolean bRet = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                // For an intent: url the parsed intent is marked browsable and stripped of
                // component and selector, then started if some activity resolves it by default;
                // failing that, the url's host is tried as a package name to launch.
                if ("intent".equals(uri.getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With component and selector cleared, only the action, data and
                            // categories choose the target activity.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            PackageManager packageManager = null;
                            ResolveInfo resolveInfo = null;
                            if (getActivity() != null) {
                                packageManager = getActivity().getPackageManager();
                                resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            }

                            // resolveInfo is also null when there is no activity, since the lookup
                            // is skipped then.
                            if (resolveInfo != null) {
                                PnLog.d(TAG, "ResolveInfo not null!");
                                getActivity().startActivity(intent);
                                return true;
                            }

                            // 未能解析时，按 host 作为包名尝试启动应用
                            String packName = uri.getHost();
                            // When the host names an installed package, that package's launch
                            // intent is started; otherwise the code falls through to the general
                            // non-web scheme handling below.
                            if (!TextUtils.isEmpty(packName)) {
                                PnLog.d(TAG, "packName: " + packName);
                                Intent appIntent = null;
                                if (packageManager != null) {
                                    appIntent = packageManager.getLaunchIntentForPackage(packName);
                                }
                                if (appIntent != null) {
                                    getActivity().startActivity(appIntent);
                                    return true;
                                }
                                PnLog.d(TAG, packName + "not install or not config queries!");
                            }
                        }
                    } catch (Exception e) {
                        PnLog.e(TAG, "parse intent has exception!");
                        e.printStackTrace();
                    }
                }

                // Reached when the intent branch launched nothing, and for every other non-web
                // scheme. The url goes to interceptIntent and, if that declines, to the browser
                // helper; either way true is returned, so the WebView never loads it.
                if (!HTTP_SCHEMES.contains(uri.getScheme())) {
                    bRet = interceptIntent(url);
                    if (!bRet) {
                        PnUtils.startUrlByBrowser(getActivity(), url, true);
                    } else {
                        PnLog.d(TAG, "拦截intent成功!");
                    }
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * intent拦截处理
     *
     * @param url
     */
    private boolean interceptIntent(String url) {
        PnLog.d(TAG, "拦截intent , url: " + url);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (null == getActivity()) {
                    return false;
                }
                String packageName = intent.getPackage();
                PnLog.d(TAG, "拦截intent>>packageName: " + packageName);
                Intent installIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                if (null == installIntent) {
                    PnLog.d(TAG, "拦截intent>>" + "应用未安装，跳转到应用商店");
                    if (!TextUtils.isEmpty(packageName)) {
                        String uriStr = "market://details?id=" + packageName;
                        Intent startIntent = new Intent(Intent.ACTION_VIEW);
                        startIntent.setData(Uri.parse(uriStr));
                        startActivity(startIntent);
                        return true;
                    }
                } else {
                    PnLog.d(TAG, "拦截intent>>" + "应用已安装");
                }
            } catch (URISyntaxException e) {
                PnLog.e(TAG, "拦截intent>>" + "发生异常：");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when any activity that matches the intent by default belongs to packageName; an
     * empty query result gives false.
     */
    public static boolean hasActivity(Context context, Intent intent, String packageName) {
        // 通过查询符合 intent 的组件，判断是否有能打开 intent 的第三方组件
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }

    /**
     * Stores the flag at once but posts the visibility change to the UI thread, so callers off the
     * main thread can use it; with no activity only the flag changes.
     */
    public void setHiddenClose(final boolean hiddenClose) {
        this.hiddenClose = hiddenClose;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShowCloseLayout(!hiddenClose);
                }
            });
        } else {
            PnLog.e(TAG,"setHiddenClose(), getActivity is null!");
        }
    }

    public void setClose(boolean close) {
        isClose = close;
    }


    public boolean isClose() {
        return isClose;
    }

    @Override
    public void onDestroy() {
        PnLog.i(TAG, "onDestroy()");
        super.onDestroy();

        // Only fragments that paused anti-addiction in onViewCreated ask PnApplication to check
        // whether to resume it.
        if (disableAntiAddiction) {
            PnLog.d(TAG, "当前处于暂停防沉迷功能状态，检查是否需要恢复防沉迷...");
            PnApplication.checkRestartAntiAddiction();
        }

        // The WebView is stopped, detached from its client, cleared and pointed at about:blank
        // before destroy; nulling the field makes the delayed error-page load see null and skip.
        if (pnWebview != null) {
            pnWebview.stopLoading();
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview.destroy();
            pnWebview = null;
        }
    }

    /**
     * Looks up the close controls in the activity's decor view, not in this fragment's layout.
     * Asset urls hide the whole button layout; any other url shows the layout, then shows closeBtn
     * unless the url contains "disable_close_btn", in which case it is INVISIBLE and still keeps
     * its space.
     */
    public void showCloseBtnLayout(String url) {
        if(TextUtils.isEmpty(url)) return;
        PnLog.d(TAG, "showCloseBtnLayout , url: " + url);
        Window window = null;
        if (null != getActivity()) {
            window = getActivity().getWindow();
        }
        if (window == null) {
            PnLog.e(TAG, "showCloseBtnLayout() , window is null , return!");
            return;
        }
        View parentView = window.getDecorView();
        if (null == parentView) {
            PnLog.e(TAG, "showCloseBtnLayout() , parentView is null , return!");
            return;
        }
        // 加载的是本地页面
        if (URLUtil.isAssetUrl(url)) {
            PnLog.d(TAG, "加载本地页面，不显示关闭按钮: " + url);
            setShowCloseLayout(false);
        } else {
            PnLog.d(TAG, "加载url "  + " 默认显示软按钮");
            setShowCloseLayout(true);
            View closeView = parentView.findViewById(R.id.closeBtn);
            if (null == closeView) {
                PnLog.e(TAG, "showCloseBtnLayout() , closeView is null , return!");
                return;
            }
            if (!url.contains("disable_close_btn")) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                closeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * canBack is recorded before the null checks, so onBackPressed sees the intended state even
     * when the layout cannot be found; true shows btnLayout and false sets it GONE.
     */
    private void setShowCloseLayout(boolean canBack) {
        this.canBack = canBack;
        if (getActivity() == null) {
            PnLog.e(TAG, "关闭按钮>> " + "getActivity() is null,return!");
            return;
        }
        Window window = getActivity().getWindow();
        if (window == null) {
            PnLog.e(TAG, "关闭按钮>> " + "window is null,return!");
            return;
        }
        View parentView = window.getDecorView();
        if (null == parentView) {
            PnLog.e(TAG, "关闭按钮>> " + "decorView is null,return!");
            return;
        }
        View closeLayout = parentView.findViewById(R.id.btnLayout);
        if (closeLayout == null) {
            PnLog.e(TAG, "关闭按钮>> " + "closeLayout is null,return!");
            return;
        }
        if (!canBack) {
            closeLayout.setVisibility(View.GONE);
            PnLog.d(TAG, "关闭按钮>> " + "不显示");
        } else {
            closeLayout.setVisibility(View.VISIBLE);
            PnLog.d(TAG, "关闭按钮>> " + "显示");
        }
    }

    //替换url并加载
    public void setReplaceUrl(String replaceUrl) {
        PnLog.d(TAG, "**--setReplaceUrl()--** " + replaceUrl);
        // Loads on the existing WebView, keeping its history and page data; pnWebview must be
        // non-null, which holds between onCreateView and onDestroy.
        pnWebview.loadUrl(replaceUrl);
    }

    @Override
    public boolean onBackPressed() {
        PnLog.i(TAG, "onBackPressed()" + toString());
        // The error state is checked first: it always asks PnUtils.isExitGame and consumes the
        // press.
        if(isReceivedError){
            PnLog.d(TAG, "onBackPressed() isReceivedError.");
            PnUtils.isExitGame(getActivity());
            return true;
        }

        String currentUrl = "";
        if (null == pnWebview.getUrl()) {
            currentUrl = "";
        } else {
            currentUrl = pnWebview.getUrl();
        }
        PnLog.d(TAG, "currentUrl:" + currentUrl);
        // For a normal web url the press is left unhandled while the close layout is shown, and
        // passed to PnBackHandlerHelper while it is hidden; local file pages and urls with
        // disable_close_btn fall through to isExitGame.
        if (!currentUrl.startsWith("file:///") &&
                !currentUrl.contains("disable_close_btn")) {
            if (canBack) {
                PnLog.d(TAG, "onBackPressed() canBack.");
                return false;
            } else {
                return PnBackHandlerHelper.handleBackPress(this);
            }
        }

        PnLog.d(TAG, "onBackPressed() currentUrl.startsWith(file:///) || currentUrl.contains(disable_close_btn) ");
        PnUtils.isExitGame(getActivity());
        return true;
    }

    public String getTempAction() {
        return tempAction;
    }

    public void setTempAction(String tempAction) {
        this.tempAction = tempAction;
    }


    private void openErrorHtml(WebResourceRequest request, WebResourceError error) {
        PnLog.e(TAG, "页面加载发生错误");
        // hiddenClose is cleared and isReceivedError set before the network check, so even a
        // non-network failure, which keeps the current page, sends later back presses to the exit
        // path.
        hiddenClose = false;
        isReceivedError = true;
        String originalPageData = pnWebview.getPageData();
        String newPageData = "";
        String referUrl = request.getUrl().toString();
        PnLog.d(TAG, "referUrl: " + referUrl);
        // Only http and https failures lead to the error page.
        if(!URLUtil.isNetworkUrl(referUrl)){
            PnLog.d(TAG, "不是网络请求，不显示error.html");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String requestMsg = "getMethod:" + request.getMethod()
                    + "getRequestHeaders:" + request.getRequestHeaders()
                    + " isForMainFrame:" + request.isForMainFrame()
                    + " hasGesture:" + request.hasGesture();
            PnLog.d(TAG, "error info: " + requestMsg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
            }
            String errMsg = "加载" + request.getUrl() + "发生错误" + "1"
                    + " getErrorCode："  + error.getErrorCode()
                    + " getDescription:" + error.getDescription();
            PnLog.d(TAG, errMsg);
        }

        // The failed url is stored under "refer", merged into existing JSON page data or as the
        // only key otherwise; {"a":1} becomes {"a":1,"refer":failedUrl}. If parsing throws,
        // newPageData stays "".
        if (PnUtils.isJSONObject(originalPageData)) {
            PnLog.d(TAG, "pageData is jsonStr");
            //是JSONObject格式
            try {
                JSONObject object = new JSONObject(originalPageData);
                object.put("refer", referUrl);
                newPageData = object.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "pageData not jsonStr");
            JSONObject object = new JSONObject();
            try {
                object.put("refer", referUrl);
                newPageData = object.toString();
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        PnLog.d(TAG, "页面加载发生错误，打开error页面" + " pageData: " + newPageData);
        pnWebview.setPageData(newPageData);
        // The error page is posted to load 50 ms later on a Handler for the current thread instead
        // of inside the error callback; the null check covers a fragment destroyed during that
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != pnWebview) {
                    String url = "file:///android_asset/alralor/ui/assets/html/pages/error.html";
                    pnWebview.loadUrl(url);
                }
            }
        }, 50);
    }

}
