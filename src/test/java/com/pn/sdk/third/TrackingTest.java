/*
 * Tests that read the SDK's tracking through the AppLog stub's public fields (events in order,
 * last params) and through the headless tracking pages, whose page data holds what was tracked.
 * The event and transaction tests use startedCn, which configures Toutiao; trackAccount is called
 * without any start.
 */
package com.pn.sdk.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.pn.sdk.AlraLor;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Event, account and transaction tracking, seen through the AppLog stand-in and the headless tracking pages. */
public class TrackingTest extends ThirdTest {

    /** A session token whose payload names the user. */
    private static String jwt(String uid) {
        // Builds a three-part token: a fixed first part, the payload {"uid":"<uid>"} in unpadded
        // URL-safe Base64 with no line breaks, and a dummy signature. The tests rely only on the
        // uid in the payload to tell users apart.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(("{\"uid\":\"" + uid + "\"}").getBytes(), flags) + ".sig";
    }

    // A task event is sent once per user, whether the game or a page reports it; "dup" events every time.
    @Test
    public void evtTrackSendsOnceOnlyEventsOnce() throws Exception {
        Activity game = startedCn();
        AlraLor.signIn(game);
        WebView page = webView(launchNext(game));

        // tutorial is reported twice, once by the game and once by the page's event call, but must
        // be sent only once. The dup-prefixed name goes out every time, and stdrate, which has no
        // prefix, goes out once.
        AlraLor.evtTrack(game, "tutorial");
        page(js(page), call("event", "event", "tutorial"));
        AlraLor.evtTrack(game, "dupshop");
        AlraLor.evtTrack(game, "dupshop");
        AlraLor.evtTrack(game, "stdrate");
        AlraLor.evtTrack(game, "stdrate");
        assertEquals(Arrays.asList("tutorial", "dupshop", "dupshop", "stdrate"), AppLog.events);

        // A session token for another user, u2, must let tutorial be sent again as the fifth
        // event, so the once-only rule holds per user.
        PnSP.put("jwt", jwt("u2"));
        AlraLor.evtTrack(game, "tutorial");
        assertEquals("tutorial", AppLog.events.get(4));
    }

    // trackAccount runs track_account.html headless with the account as its page data.
    @Test
    public void trackAccountGivesTheAccountToItsPage() throws Exception {
        AlraLor.trackAccount("acc1", Collections.singletonMap("level", 5));
        idle();
        // The account id must come through as openid, and the map as the extra object.
        WebView wv = headless("track_account.html");
        JSONObject data = pageData(wv);
        assertEquals("acc1", data.getString("openid"));
        assertEquals(5, data.getJSONObject("extra").getInt("level"));
    }

    // Only a signed-in player's transaction is tracked: the purchase event and track_transaction.html with its data.
    @Test
    public void trackTransactionOnlyWhenSignedIn() throws Exception {
        Activity game = startedCn();
        // Before sign-in the call must do nothing at all: no tracking page opens and no AppLog
        // event is sent.
        AlraLor.trackTransaction(game, "gem1", "T1", 6.5f, "CNY", Collections.singletonMap("srv", "s1"));
        idle();
        assertNull(headless("track_transaction.html"));
        assertEquals(0, AppLog.events.size());

        // With privateSigned set to "true" in the temp cache, the same call must now be tracked.
        PnApplication.tempCache.put("privateSigned", "true");
        AlraLor.trackTransaction(game, "gem1", "T1", 6.5f, "CNY", Collections.singletonMap("srv", "s1"));
        idle();
        assertEquals(Collections.singletonList("purchase"), AppLog.events);
        assertEquals("gem1", AppLog.lastEventParams.getString("content_id"));
        // The price 6.5 reaches AppLog as its whole part, 6, while the page gets the exact 6.5 as
        // price.
        assertEquals(6, AppLog.lastEventParams.getInt("currency_amount"));
        WebView wv = headless("track_transaction.html");
        assertNotNull(wv);
        JSONObject data = pageData(wv);
        assertEquals("T1", data.getString("orderid"));
        assertEquals("gem1", data.getString("product"));
        assertEquals("CNY", data.getString("currency"));
        assertEquals(6.5, data.getDouble("price"), 0);
        assertEquals("s1", data.getJSONObject("extra").getString("srv"));

        // A zero-price transaction with no extra adds no AppLog event; the count stays at the
        // single purchase from before.
        AlraLor.trackTransaction(game, "free", "T2", 0f, "CNY");
        idle();
        assertEquals(1, AppLog.events.size());
    }
}
