/*
 * Checks SDK features that lead from the game to other screens: rewarded ads and their debug page,
 * the QR scanner, the store review page, and the game's onNewIntent on a CN build. The scanner's
 * result returns to a page's promise. Each test reads what the game or a window asked to start
 * from that activity's queue of started intents, launching an intent when its page must be
 * inspected. The AppLovin key is supplied through GameStrings.VALUES. The permission test
 * registers READ_PHONE_STATE as a dangerous permission, so it counts as a runtime permission to
 * ask for.
 */
package com.pn.sdk.third;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.applovin.mediation.MaxDebuggerActivity;
import com.bytedance.applog.AppLog;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.thirdHelper.ScanQRCodeHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** Rewarded ads, QR scanning, store review and the game's onNewIntent. */
public class GameServicesTest extends ThirdTest {

    // No SDK key: nothing; the debug page; a plain ad with no ad network here: nothing shown, no reward.
    @Test
    public void showAdWithExtraFollowsTheKeyAndTheDebugSwitch() throws Exception {
        // With only the ad unit configured and no SDK key, neither the debug request nor the plain
        // one starts anything or creates an AppLovinHelper.
        config("applovin_ad_unit_id", "unit1");
        Activity game = started();
        AlraLor.showAdWithExtra(game, Collections.singletonMap("debug", true));
        AlraLor.showAdWithExtra(game, null);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(get("com.pn.sdk.thirdHelper.AppLovinHelper", "instance"));

        // Once the key string exists, a page's showAd with debug true opens MaxDebuggerActivity
        // from the game; the page passes the extra as a JSON string, the game passes a map.
        GameStrings.VALUES.put("pn_applovin_sdk_key", "k1");
        AlraLor.signIn(game);
        WebView page = webView(launchNext(game));
        page(js(page), call("showAd", "extra", "{\"debug\":true}"));
        assertEquals(MaxDebuggerActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // debug as the String "false" is not a debug request, so this is a plain ad: nothing
        // starts and no reward is broadcast.
        AlraLor.showAdWithExtra(game, Collections.singletonMap("debug", "false"));
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(broadcasts(AlraLor.ACTION_AD_REWARDS).isEmpty());
    }

    // A page's scanQRCode opens the scanner and resolves its promise with the text; a cancelled scan resolves empty.
    @Test
    public void scanQRCodeResolvesThePagesPromise() throws Exception {
        Activity game = started();
        AlraLor.signIn(game);
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        // Runs twice under the same promise id: once with scanned text and RESULT_OK, once
        // cancelled with a null result intent.
        for (String text : new String[]{"https://e.com/qr", null}) {
            page(js(wv), call("scanQRCode", "promiseId", "s1"));
            Intent scan = shadowOf(act).getNextStartedActivity();
            // The page's call starts ScanActivity, which starts CaptureActivity for a result; the
            // test builds the scanner itself and plays that result back into it.
            Activity scanner = Robolectric.buildActivity(ScanQRCodeHelper.ScanActivity.class, scan).setup().get();
            ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
            Intent result = text == null ? null : new Intent().putExtra("SCAN_RESULT", text);
            shadowOf(scanner).receiveResult(capture.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            idle();
            // The scanner finishes after handing back the result. The promise then carries the
            // text, or no result when cancelled, which optString turns into null to match.
            assertTrue(scanner.isFinishing());
            JSONObject answer = answer(wv);
            assertEquals("s1", answer.getString("promiseId"));
            assertEquals(text, answer.optString("result", null));
        }
    }

    // appReview shows storereview.html with the role's data; its storereview call, with no Play Store here, opens the store listing.
    @Test
    public void appReviewOpensTheStoreListing() throws Exception {
        Activity game = started();
        // appReview opens an appreview window on storereview.html, whose page data holds server
        // id, nickname, version and the extra map.
        AlraLor.appReview(game, "s1", "nick", "1.0", Collections.singletonMap("level", "3"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("appreview", intent.getStringExtra("type"));
        PnMainActivity act = launch(intent);
        WebView wv = webView(act);
        assertEquals(PAGES + "storereview.html", lastUrl(wv));
        JSONObject data = pageData(wv);
        assertEquals("s1", data.getString("srvid"));
        assertEquals("nick", data.getString("nickname"));
        assertEquals("1.0", data.getString("version"));
        assertEquals("3", data.getJSONObject("extra").getString("level"));

        page(js(wv), call("storereview"));
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());

        // The game-side storeReview reaches the same page but marks the window with type
        // storereview.
        AlraLor.storeReview(game);
        intent = shadowOf(game).getNextStartedActivity();
        assertEquals("storereview", intent.getStringExtra("type"));
        assertEquals(PAGES + "storereview.html", lastUrl(webView(launch(intent))));
    }

    // onNewIntent sets the game's intent; on a CN build, signed out, it asks for READ_PHONE_STATE and then starts AppLog.
    @Test
    public void onNewIntentOnACnBuildStartsAppLogAfterThePermissionPage() throws Exception {
        config("cn", "true");
        config("toutiao_appid", "t1");
        config("channel", "c1");
        PermissionInfo phoneState = new PermissionInfo(); // the platform's definition: a runtime permission
        phoneState.name = Manifest.permission.READ_PHONE_STATE;
        phoneState.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(phoneState);
        Activity game = game();
        // While signed in, onNewIntent only replaces the game's intent and starts nothing.
        PnApplication.tempCache.put("privateSigned", "true");
        Intent first = new Intent("first");
        AlraLor.onNewIntent(game, first);
        assertSame(first, game.getIntent());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Signed out, it also starts a window of type permisssion asking for READ_PHONE_STATE, and
        // AppLog stays unconfigured while that window is open.
        PnApplication.tempCache.remove("privateSigned");
        Intent second = new Intent("second");
        AlraLor.onNewIntent(game, second);
        assertSame(second, game.getIntent());
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertEquals("permisssion", ask.getStringExtra("type"));
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, ask.getStringArrayExtra("permissionsName"));
        assertNull(AppLog.config);

        // the player leaves the permission page without granting it
        ActivityController<PnMainActivity> page = Robolectric.buildActivity(PnMainActivity.class, ask).setup();
        idle();
        // Destroying the permission window without a grant is what starts AppLog, with the toutiao
        // appid and GameActivity as the resumed page.
        page.pause().stop().destroy();
        idle();
        assertEquals("t1", AppLog.config.appId);
        assertEquals(GameActivity.class.getName(), AppLog.resumedPage);
    }
}
