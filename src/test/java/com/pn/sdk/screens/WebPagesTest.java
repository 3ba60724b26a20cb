/*
 * Checks the web screens that the game opens through AlraLor. These are showWebContent with its
 * native close button, page-driven navigation and the error page, intent: links, and the
 * navigate.html screens for user center, bug report and services, with the request data each one
 * receives. Page calls go through JsApi. WebViewClient callbacks are invoked by hand with the
 * small request and error fakes at the end, because Robolectric's WebView loads nothing and calls
 * no callbacks on its own. Targets seen here: 301 loads in the same WebView, 302 stacks a new
 * page, and 303 hands the url to another app.
 */
package com.pn.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.support.SdkTest;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Web content, user center / bug report and service pages: what the game opens and what the page gets. */
public class WebPagesTest extends SdkTest {

    @Test
    public void showWebContentShowsTheUrlWithACloseButton() {
        Activity game = game();
        AlraLor.showWebContent(game, "https://e.com/a");
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        // lastUrl shows only what was asked to load. No engine callback runs until the test calls
        // one.
        assertEquals("https://e.com/a", lastUrl(wv));

        // the engine starts the page: a web page (not an asset) gets the native close button
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://e.com/a", null);
        // After onPageStarted with an https url the bar is VISIBLE. On main.html, in
        // SignInScreenTest, it stays GONE.
        assertEquals(View.VISIBLE, act.findViewById(R.id.btnLayout).getVisibility());
        act.findViewById(R.id.closeBtn).performClick();
        // Runs any work the click posted before isFinishing is checked.
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void pagesOpenUrlsAndPagesAndALoadErrorShowsTheErrorPage() throws Exception {
        Activity game = game();
        AlraLor.showWebContent(game, "https://e.com/a");
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        JsApi js = js(wv);

        page(js, call("open", "url", "https://e.com/b", "target", "301"));
        // Target 301 loads the url in the current WebView.
        assertEquals("https://e.com/b", lastUrl(wv));

        // a main-frame load error shows error.html 50 ms later, its page data naming the failed url
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A subframe error is ignored. A main-frame net::ERR_CACHE_MISS is ignored too, so 50 ms
        // later the url is unchanged.
        client.onReceivedError(wv, request("https://e.com/b", false), error("net::ERR_NAME_NOT_RESOLVED"));
        client.onReceivedError(wv, request("https://e.com/b", true), error("net::ERR_CACHE_MISS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("https://e.com/b", lastUrl(wv));
        // Only this main-frame error with a different description leads to error.html once 50 ms
        // have passed.
        client.onReceivedError(wv, request("https://e.com/b", true), error("net::ERR_NAME_NOT_RESOLVED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(PAGES + "error.html", lastUrl(wv));
        // refer names the url that failed to load.
        assertEquals("https://e.com/b", pageData(wv).getString("refer"));

        page(js, call("open", "url", "https://e.com/c", "target", "303"));
        // Target 303 does not load the url. It starts ACTION_VIEW with the url as data.
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://e.com/c"), browser.getData());

        page(js, call("openPage", "file", "navigate", "target", "302", "params", ""));
        WebView top = webView(act);
        // Target 302 with file navigate stacks a new WebView showing navigate.html, so
        // webView(act) now returns a different view.
        assertNotSame(wv, top);
        assertEquals(PAGES + "navigate.html", lastUrl(top));
        page(js(top), call("openPage", "file", "main", "target", "301", "params", ""));
        // Target 301 from that page loads main.html into the same top WebView, without stacking
        // another.
        assertEquals(PAGES + "main.html", lastUrl(top));
    }

    @Test
    public void intentLinksOnAPageOpenOnlyBrowsableActivities() {
        // GameActivity gets a custom action with only the DEFAULT category, not BROWSABLE, for the
        // second link.
        IntentFilter inner = new IntentFilter("com.pn.sdk.test.OPEN");
        inner.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, GameActivity.class), inner);
        Activity game = game();
        AlraLor.showWebContent(game, "https://e.com/a");
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        String browsable = "intent://open#Intent;scheme=alralor;end";
        assertTrue(client.shouldOverrideUrlLoading(wv, request(browsable, true)));
        assertEquals("alralor://open", shadowOf(act).getNextStartedActivity().getDataString());

        // an activity that is not browsable is not started; the link goes to the browser as it is
        String inside = "intent:#Intent;action=com.pn.sdk.test.OPEN;end";
        // This link is still handled (true), but the started intent is VIEW with the raw intent:
        // string as its data.
        assertTrue(client.shouldOverrideUrlLoading(wv, request(inside, true)));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(inside, next.getDataString());
    }

    @Test
    public void userCenterShowsTheNavigatePageWithItsData() throws Exception {
        Activity game = game();
        AlraLor.userCenter(game, "s1", "nick", "1.0", Collections.singletonMap("level", "5"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("userCenter", intent.getStringExtra("type"));
        // launch runs the recorded intent, whose type extra decides which page is shown.
        WebView wv = webView(launch(intent));
        assertEquals(PAGES + "navigate.html", lastUrl(wv));

        // Page data holds target plus a request with srvid, nickname, version and the extra map,
        // e.g. level "5".
        JSONObject data = pageData(wv);
        assertEquals("userCenter", data.getString("target"));
        JSONObject request = data.getJSONObject("request");
        assertEquals("s1", request.getString("srvid"));
        assertEquals("nick", request.getString("nickname"));
        assertEquals("1.0", request.getString("version"));
        assertEquals("5", request.getJSONObject("extra").getString("level"));
    }

    @Test
    public void bugReportFollowsTheConfiguredOrientation() throws Exception {
        config("custom_orientation", "portrait");
        Activity game = game();
        AlraLor.bugReport(game, "s1", "nick", "1.0", null);
        PnMainActivity act = launchNext(game);
        // The custom_orientation value portrait becomes SCREEN_ORIENTATION_PORTRAIT on the
        // activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        JSONObject data = pageData(webView(act));
        assertEquals("bugReport", data.getString("target"));
        // A null extra reaches the page as JSON null. isNull is true whether the key holds null or
        // is absent.
        assertTrue(data.getJSONObject("request").isNull("extra"));
    }

    @Test
    public void openServiceShowsTheServicePageAndItsUrlFormShowsWebContent() throws Exception {
        Activity game = game();
        AlraLor.openService(game, "cs", null);
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        assertEquals(PAGES + "navigate.html", lastUrl(wv));
        JSONObject data = pageData(wv);
        assertEquals("openService", data.getString("target"));
        // The service name becomes request.name. The null extra does not stop the page from
        // opening.
        assertEquals("cs", data.getJSONObject("request").getString("name"));

        // The name URL with a url entry skips navigate.html and starts an openUrl screen with that
        // url in its bundle.
        AlraLor.openService(game, "URL", Collections.singletonMap("url", "https://e.com/s"));
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals("openUrl", web.getStringExtra("type"));
        assertEquals("https://e.com/s", web.getBundleExtra("bundle").getString("url"));
    }

    @Test
    public void aPageOpensTheSurveyWithItsRoleAndAUrlFormNeedsAUrl() throws Exception {
        Activity game = game();
        AlraLor.openService(game, "URL", new HashMap<String, Object>());
        // URL without a url entry starts nothing.
        assertNull(shadowOf(game).getNextStartedActivity());

        AlraLor.userCenter(game, "s1", "nick", "1.0", null);
        PnMainActivity act = launchNext(game);
        // The extra arrives as a JSON string and is parsed, so the request below has roleid and
        // nickname as object fields.
        page(js(act), call("openService", "name", "survey", "extra", "{\"roleid\":\"r1\",\"nickname\":\"n1\"}"));
        Intent survey = shadowOf(act).getNextStartedActivity();
        assertEquals("openService", survey.getStringExtra("type"));
        // The new activity's bundle carries the full page data as a JSON string under result.
        JSONObject request = new JSONObject(survey.getBundleExtra("bundle").getString("result")).getJSONObject("request");
        assertEquals("survey", request.getString("name"));
        assertEquals("r1", request.getJSONObject("extra").getString("roleid"));
        assertEquals("n1", request.getJSONObject("extra").getString("nickname"));
    }

    /**
     * Minimal WebResourceRequest in which only the url and the main-frame flag vary. The other
     * methods return fixed values.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            // Every fake error has the same code, so only the description tells the cases apart.
            // Above, net::ERR_CACHE_MISS is ignored while net::ERR_NAME_NOT_RESOLVED shows the
            // error page.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
