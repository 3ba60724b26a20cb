/*
 * Robolectric tests that drive sign-in the way the sign-in web page does. signInPage opens
 * PnMainActivity through AlraLor.signIn. The test then runs a JavaScript login call in that page,
 * giving a provider, an extra and a promiseId, and follows the provider's activity or helper.
 * Results are read from the provider page data, the promise answer in the WebView, toasts and the
 * loginType preference. That preference names the provider that signed in and stays empty after a
 * failure or a cancel. The Google and Huawei helpers are also called directly, to check their
 * client setup and listeners.
 */
package com.pn.sdk.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-in through the providers' helpers, as main.html asks for it. */
public class SignInProvidersTest extends ThirdTest {

    /**
     * Both lastClick timestamps are set to 0 before each AlraLor.signIn.
     * tapTapAndQqSignInsReachTheProviderPage opens the page twice in a row and expects a fresh
     * PnMainActivity each time. The method returns the activity the game launched.
     */
    private PnMainActivity signInPage(Activity game) throws Exception {
        set("com.pn.sdk.AlraLor", "signInlastClick", 0L);
        set("com.pn.sdk.utils.PnUtils", "lastClick", 0L);
        AlraLor.signIn(game);
        return launchNext(game);
    }

    // TapTap and QQ sign in here and hand their token to android_provider.html; "bind" keeps the page open.
    @Test
    public void tapTapAndQqSignInsReachTheProviderPage() throws Exception {
        // Each provider gets a configured id before the game starts; the values themselves are not
        // checked later.
        config("taptap_client_id", "tap1");
        config("qq_appid", "qq1");
        Activity game = started();

        PnMainActivity main = signInPage(game);
        // A login with an empty extra must finish PnMainActivity after handing on the result. The
        // "bind" login below is the opposite case.
        page(js(main), call("login", "provider", "taptap", "extra", "", "promiseId", "p1"));
        assertTrue(main.isFinishing());
        JSONObject data = providerPage(main);
        assertEquals("taptap", data.getString("provider"));
        assertEquals("", data.getString("extra"));
        // openid carries the provider's token as a JSON string, so it is parsed again. For TapTap
        // the token must hold a non-empty kid and mac_key.
        JSONObject token = new JSONObject(data.getString("openid"));
        assertFalse(token.getString("kid").isEmpty());
        assertFalse(token.getString("mac_key").isEmpty());
        assertEquals("taptap", PnSP.get("loginType", ""));

        main = signInPage(game);
        page(js(main), call("login", "provider", "qq", "extra", "bind", "promiseId", "p2"));
        // With extra "bind", PnMainActivity must stay open, and "bind" must reach the provider
        // page unchanged.
        assertFalse(main.isFinishing());
        data = providerPage(main);
        assertEquals("qq", data.getString("provider"));
        assertEquals("bind", data.getString("extra"));
        // The QQ token JSON must report ret 0, with a non-empty openid and access_token.
        JSONObject qq = new JSONObject(data.getString("openid"));
        assertEquals(0, qq.getInt("ret"));
        assertFalse(qq.getString("openid").isEmpty());
        assertFalse(qq.getString("access_token").isEmpty());
        assertEquals("qq", PnSP.get("loginType", ""));
    }

    // Without Play services Google's own sign-in activity answers 12500; the page's promise ends empty, the translated error shows.
    @Test
    public void googleWithoutPlayServicesEndsInTheTranslatedError() throws Exception {
        // Only ERROR_GOOGLE_12500 is translated, so the toast can show this text only if the
        // failure is mapped to that key.
        PnSP.put("translateContent", "{\"ERROR_GOOGLE_12500\":\"Google unavailable\"}");
        PnMainActivity main = signInPage(started());
        WebView wv = webView(main);
        page(js(wv), call("login", "provider", "google", "extra", "", "promiseId", "g1"));

        // Google's real SignInHubActivity is built from the SDK's own request intent and must
        // finish at once. Its result code and intent are then delivered back to PnMainActivity, as
        // Android would deliver them.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        assertTrue(hub.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        // The answer keeps its promiseId but has no result key; on the page, that is what marks a
        // failed sign-in.
        JSONObject answer = answer(wv);
        assertEquals("g1", answer.getString("promiseId"));
        assertFalse(answer.has("result"));
        assertEquals("Google unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals("", PnSP.get("loginType", ""));
    }

    // A Google sign-in for an ID token asks Google for it, also after a sign-in that did not.
    @Test
    public void googleIdTokenSignInAfterAPlainOneAsksForTheToken() throws Exception {
        config("google_service_client_id", "server1");
        Activity game = game();
        // The first call, with an empty second argument, is a plain sign-in. mGoogleSignInClient
        // is read only after the "idtoken" call, so the client left by that call must carry
        // server1 even though an earlier client already existed.
        GoogleHelper.signIn(game, "", (ok, openid, token, email, msg) -> { });
        GoogleHelper.signIn(game, "idtoken", (ok, openid, token, email, msg) -> { });
        GoogleSignInClient client = (GoogleSignInClient) get("com.pn.sdk.thirdHelper.GoogleHelper", "mGoogleSignInClient");
        assertEquals("server1", client.getApiOptions().getServerClientId());
    }

    // A Facebook sign-in the user backs out of ends the page's promise empty, with no message.
    @Test
    public void cancelledFacebookSignInEndsThePromiseEmpty() throws Exception {
        facebookApp();
        PnMainActivity main = signInPage(started());
        WebView wv = webView(main);
        page(js(wv), call("login", "provider", "facebook", "extra", "", "promiseId", "f1"));

        // The Facebook login must start FacebookActivity for a result. Toasts are reset before the
        // cancel, so any toast from starting the game does not count against the zero checked
        // below.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        ShadowToast.reset();
        // RESULT_CANCELED with no data is the answer for a user backing out.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        JSONObject answer = answer(wv);
        assertEquals("f1", answer.getString("promiseId"));
        assertFalse(answer.has("result"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("", PnSP.get("loginType", ""));
    }

    /** The Huawei ID page answers the helper's last sign-in request: the user signs in. */
    private static void huaweiPage(Activity game) {
        // Takes the newest activity the game started for a result and passes its request code and
        // request intent back to the helper as RESULT_OK data. From that alone, the helper must
        // report a signed-in user.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        HuaweiLoginHelper.getInstance(game).onActivityResult(request.requestCode, Activity.RESULT_OK, request.intent);
    }

    // Each Huawei ID sign-in reports to its own listener: the code, then an ID token, then the silent account.
    @Test
    public void huaweiSignInsReportToTheirListener() throws Exception {
        Activity game = game();
        HuaweiLoginHelper huawei = HuaweiLoginHelper.getInstance(game);
        // Each sign-in writes only to its own list, so a size of 1 right after each step shows
        // that listener ran exactly once.
        List<String> code = new ArrayList<>(), idToken = new ArrayList<>(), silent = new ArrayList<>();

        huawei.SignInAuthorizationCode(game, (ok, openid, token, email, msg) -> code.add(ok + " " + token));
        huaweiPage(game);
        assertEquals(1, code.size());
        // The code must be 36 characters of lowercase hex digits and dashes, the length of a
        // dashed UUID.
        assertTrue(code.get(0), code.get(0).matches("true [0-9a-f-]{36}"));

        huawei.SignInIdToken(game, (ok, openid, token, email, msg) -> idToken.add(ok + " " + token));
        huaweiPage(game);
        assertEquals(1, idToken.size());
        // The ID token must start with "ey", as a JWT does, since its Base64 header begins with
        // '{"'.
        assertTrue(idToken.get(0), idToken.get(0).startsWith("true ey"));

        // A silent sign-in opens no page: its listener must already have run when the call
        // returns. The openid it reports has the same 36-character form.
        huawei.SignInSilent(game, (ok, openid, token, email, msg) -> silent.add(ok + " " + openid));
        assertEquals(1, silent.size());
        assertTrue(silent.get(0), silent.get(0).matches("true [0-9a-f-]{36}"));
    }
}
