/*
 * Replaces Robolectric's WebView shadow for every SdkTest through its Config. Each loadUrl behaves
 * as in ShadowWebView and also appends the real WebView to LOADED, which find searches newest
 * first.
 */
package com.pn.sdk.support;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: ShadowWebView that also remembers every WebView that loaded a page, so that tests
 * reach the SDK's headless pages.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static and shared by every WebView in the process; it only grows during a test, and SdkTest
     * clears it before each one.
     */
    public static final List<WebView> LOADED = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADED.add((WebView) realView);
    }

    /** The last WebView whose page URL ends with the given name, or null. */
    public static WebView find(String page) {
        for (int i = LOADED.size() - 1; i >= 0; i--) {
            String url = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(LOADED.get(i))).getLastLoadedUrl();
            if (url != null && url.endsWith(page)) return LOADED.get(i);
        }
        return null;
    }
}
