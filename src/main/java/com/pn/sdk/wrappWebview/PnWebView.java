/*
 * WebView subclass that sets up JavaScript, DOM storage and file access for asset pages, and keeps
 * a page-data string that a page can fetch. getPageData first runs the onPageData hook, so a
 * subclass can fill the data lazily through setPageData just before it is returned. The
 * product-list methods are extension points called with what a products page reports back; the
 * base class only logs them.
 */
package com.pn.sdk.wrappWebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * The WebView that shows the SDK's H5 pages. A page reads the data handed to it with
 * {"method":"pageData"}, which JsApi answers with getPageData().
 */
public class PnWebView extends WebView {

    private static final String TAG = "AlraLor PnWebView";

    // Read on the JavaBridge thread, written on the main thread
    private volatile String pageData;

    public PnWebView(Context context) {
        super(context);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The pages are file:///android_asset files that also call the SDK backend
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Keeps page loads inside this WebView; headless pages never set a client of their own
        setWebViewClient(new WebViewClient());
    }

    public void setPageData(String pageData) {
        // The write is volatile, so a value set here on the main thread is seen by the next
        // getPageData on the JavaBridge thread.
        this.pageData = pageData;
    }

    /**
     * Runs the onPageData() hook first, so a subclass can supply its data when the page asks.
     *
     * @return the page data, may be null
     */
    public String getPageData() {
        // The hook runs before the read, so whatever a subclass stores with setPageData inside
        // onPageData is the value returned. If nothing was ever set, the result is null.
        onPageData();
        return pageData;
    }

    /**
     * Hook for subclasses that build their page data with setPageData. Called by getPageData,
     * on the JavaBridge thread when a page asks.
     */
    public void onPageData() {
    }

    /**
     * Products the products page gave back (JsApi "products"), on the JavaBridge thread.
     */
    public void onSkuDetailsList(List<SkuDetails> skuDetailsList) {
        // Base behaviour only logs. A subclass overrides this to pass the list on, and it runs on
        // the JavaBridge thread, not the main thread.
        PnLog.d(TAG, "onSkuDetailsList: " + skuDetailsList);
    }

    /**
     * Products the products page gave back (JsApi "products"), on the JavaBridge thread.
     */
    public void onPnProductList(List<ProductDetails> productDetailsList) {
        // Same as onSkuDetailsList but with the SDK's own ProductDetails type. A subclass that
        // needs the main thread must post there itself.
        PnLog.d(TAG, "onPnProductList: " + productDetailsList);
    }
}
