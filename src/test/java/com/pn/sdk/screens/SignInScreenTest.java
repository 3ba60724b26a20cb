/*
 * Covers sign-in. AlraLor.signIn opens main.html in PnMainActivity, the page logs in through a
 * provider, and then it saves a session and notifies ACTION_SDK_PASSPORT. From then on the SDK
 * counts as signed in and reports the account to TapDB. Sign-out undoes each of these steps and
 * runs logout.html and init.html headlessly. The remaining tests check that the sms page keeps its
 * fragment across a stop and restart, and that muteSignIn runs main.html headlessly.
 */
package com.pn.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.tds.tapdb.sdk.TapDB;
import com.pn.sdk.support.SdkTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The sign-in screen (main.html), silent sign-in and sign-out. */
public class SignInScreenTest extends SdkTest {

    /** A session token whose payload names the user. */
    private static String jwt(String uid) {
        // URL-safe, unpadded and single-line, the form that token segments use.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String payload = Base64.encodeToString(("{\"uid\":\"" + uid + "\",\"identifier\":\"id-" + uid + "\"}").getBytes(StandardCharsets.UTF_8), flags);
        // Only the middle segment depends on uid, and it is what the SDK reads. For example,
        // jwt("u1") carries uid u1 and identifier id-u1.
        return "eyJhbGciOiJIUzI1NiJ9." + payload + ".sig";
    }

    /** What a page does once the account server gave it a session. */
    private static void saveSession(JsApi js, String jwt) throws Exception {
        // The jwt goes to PnSP and privateSigned to tempCache, the same pair DeepLinkTest sets by
        // hand for a signed-in user. notify comes last, after both are stored.
        page(js, call("save", "key", "jwt", "value", jwt, "persistence", true));
        page(js, call("save", "key", "privateSigned", "value", "true", "persistence", false));
        page(js, call("notify", "notice", AlraLor.ACTION_SDK_PASSPORT));
    }

    @Test
    public void signInScreenSignsTheGameInAndSignOutClearsIt() throws Exception {
        config("tapdb", "t"); // TapDB set up, as initTapDB leaves it
        set("com.pn.sdk.thirdHelper.DataHelper", "hasTapDB", true);
        Activity game = game();
        AlraLor.signIn(game);
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        assertEquals(PAGES + "main.html", lastUrl(wv));
        // The native button bar stays hidden on this asset page. WebPagesTest shows it becoming
        // visible for a web page.
        assertEquals(View.GONE, act.findViewById(R.id.btnLayout).getVisibility());

        // the page signs in with Google; Google's sign-in activity answers with an account
        page(js(wv), call("login", "provider", "google", "extra", "", "promiseId", "p1"));
        // Robolectric runs no other app, so the test answers the Google sign-in request itself.
        ShadowActivity.IntentForResult google = shadowOf(act).getNextStartedActivityForResult();
        GoogleSignInAccount account = GoogleSignInAccount.zab( // the library's own JSON form of an account
                "{\"id\":\"g1\",\"email\":\"a@e.com\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // Returned as RESULT_OK with the account under googleSignInAccount, so the activity's
        // result handling receives an account.
        shadowOf(act).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
        JSONObject answer = answer(wv);
        assertEquals("p1", answer.getString("promiseId"));
        // The login promise p1 resolves with the Google id as openid, and the login type is
        // stored.
        assertEquals("g1", answer.getJSONObject("result").getString("openid"));
        assertEquals("google", PnSP.get("loginType", ""));

        saveSession(js(wv), jwt("u1"));
        assertTrue(Api.isSigned());
        assertEquals("u1", AlraLor.getAccountInfo().get("uid"));
        assertEquals(1, broadcasts(AlraLor.ACTION_SDK_PASSPORT).size());
        // TapDB receives the identifier as user and the uid as name. request_notification_over is
        // also set to true after sign-in.
        assertEquals("id-u1", TapDB.user);
        assertEquals("u1", TapDB.name);
        assertEquals(true, PnSP.get("request_notification_over", false));

        AlraLor.signOut(game);
        idle();
        assertFalse(Api.isSigned());
        assertNull(AlraLor.getAccountInfo());
        assertNull(TapDB.user);
        assertEquals("", PnSP.get("jwt", ""));
        assertEquals("", PnSP.get("loginType", ""));
        List<Intent> passport = broadcasts(AlraLor.ACTION_SDK_PASSPORT);
        // The last broadcast, the sign-out one, is restricted to this app's package.
        assertEquals(app.getPackageName(), passport.get(passport.size() - 1).getPackage());
        assertNotNull(headless("logout.html"));
        assertNotNull(headless("init.html"));
        assertEquals("BYE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsSignInPageKeepsItsPageWhenTheScreenComesBack() throws Exception {
        Activity game = game();
        AlraLor.signIn(game);
        PnMainActivity act = launchNext(game);
        // The sms provider starts a second PnMainActivity instead of answering in place. The test
        // builds that activity from the recorded intent.
        page(js(act), call("login", "provider", "sms", "extra", "", "promiseId", "p1"));
        ActivityController<PnMainActivity> sms =
                Robolectric.buildActivity(PnMainActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        idle();
        BaseFragment page = topFragment(sms.get());
        assertEquals(PAGES + "sms.html", lastUrl(page.getPnWebview()));

        sms.pause().stop().restart().resume();
        idle();
        // A full stop and restart must keep the same fragment instance, so the sms page is not
        // replaced.
        assertSame(page, topFragment(sms.get()));
    }

    @Test
    public void muteSignInRunsTheSignInPageHeadless() throws Exception {
        // A stored session gives mute sign-in a token to find. The page reads it with get below.
        PnSP.put("jwt", jwt("u2"));
        AlraLor.muteSignIn(game());
        WebView wv = headless("main.html");
        assertNotNull(wv);
        JsApi js = js(wv);
        // The headless page receives mute set to true in its page data.
        assertTrue(pageData(wv).getBoolean("mute"));
        page(js, call("get", "key", "jwt", "defaultvalue", "", "persistence", true, "promiseId", "j"));
        assertEquals(jwt("u2"), answer(wv).getString("result"));

        saveSession(js, jwt("u2"));
        assertEquals("u2", AlraLor.getAccountInfo().get("uid"));
        // Completing the mute flow with the same session signs in u2 and broadcasts once.
        assertEquals(1, broadcasts(AlraLor.ACTION_SDK_PASSPORT).size());
    }
}
