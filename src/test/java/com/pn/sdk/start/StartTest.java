/*
 * Covers the SDK start: startWithAppID or initWithAppID either shows a terms page or goes straight
 * to init, and a page's terms notification then continues or holds init. It also checks what init
 * stores in PnSP, and how account info and the distinct id follow a saved jwt and the signed
 * state. Init is observed only through the headless WebViews that RecordingWebView recorded
 * loading init.html. SdkTest resets statics before each test, so every count starts at 0. Terms
 * answers are played as notify calls whose data is a nested JSON string carrying the agree flag.
 */
package com.pn.sdk.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.support.RecordingWebView;
import com.pn.sdk.support.SdkTest;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class StartTest extends SdkTest {
    /**
     * The data value is itself JSON inside a JSON string, so its quotes are escaped twice: once
     * for the inner JSON and once for the Java literal.
     */
    private static final String AGREE = "{\"method\":\"notify\",\"notice\":\"AlraLorTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}";
    private static final String REFUSE = "{\"method\":\"notify\",\"notice\":\"AlraLorTermNotification\",\"data\":\"{\\\"agree\\\":false}\"}";

    /** How many headless WebViews loaded init.html so far. */
    private static int initLoads() {
        // Each LOADED entry is one loadUrl call, checked against that WebView's last URL. A
        // WebView that loaded init.html twice counts twice; one that moved on to another page
        // counts for none of its loads.
        int n = 0;
        for (WebView w : RecordingWebView.LOADED) {
            String url = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(w)).getLastLoadedUrl();
            if (url != null && url.endsWith("/init.html")) n++;
        }
        return n;
    }

    /** A signed token as the SDK server would give it: base64url payload without padding. */
    private static String jwt(String claims) {
        // Header and claims are base64url without padding, joined by dots; the third part is a
        // fixed string that is not derived from the other two.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** A start with the terms page off, as a game with term_method "none" makes it; the init page's bridge. */
    private JsApi started() throws Exception {
        // With term_method none the start skips the terms page, so init runs once the looper
        // idles; the bridge returned is the one on the headless init.html WebView.
        config("term_method", "none");
        AlraLor.startWithAppID(game(), "a1", "k1", "gp", "en");
        idle();
        return js(headless("init.html"));
    }

    // The provider reads config.json and stores the launcher class.
    @Test
    public void providerStartsTheSdk() {
        // No call is made here. PnProvider, set up in SdkTest.startSdk, must already have read
        // config.json and mirrored it into PnSP and tempCache. It must also have stored
        // GameActivity, which startSdk registered as the only launcher activity.
        assertNotNull(PnApplication.configJSONObject);
        assertTrue(PnApplication.configJSONObject.has("term_method"));
        String local = String.valueOf(PnSP.get("localConfigJson", ""));
        assertTrue(local.contains("\"term_method\""));
        assertEquals(local, PnApplication.tempCache.get("config"));
        assertEquals(GameActivity.class.getName(), PnSP.get("mainClassName", ""));
    }

    // Terms page on a first start, agreement through the page, init goes on; a later start skips it.
    @Test
    public void firstStartShowsTermsAndAgreementGoesOnToInit() {
        Activity game = game();
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en", null);
        PnMainActivity terms = launchNext(game);
        // A first start launches a window on term.html and runs no init, so the count stays 0.
        assertTrue(lastUrl(webView(terms)).endsWith("/term.html"));
        assertEquals(0, initLoads());

        // Agreeing through the page stores termsAgree, broadcasts the notification once and runs
        // init once, and init stores appid.
        page(js(terms), AGREE);
        assertEquals(true, PnSP.get("termsAgree", false));
        assertEquals(1, broadcasts("AlraLorTermNotification").size());
        assertEquals(1, initLoads());
        assertEquals("a1", PnSP.get("appid", ""));

        // With the agreement stored, a second start opens no activity and loads init.html again,
        // taking the count from 1 to 2.
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en", null);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(2, initLoads());
    }

    // Refusal: no init, the next start asks again, and agreeing then carries on once.
    @Test
    public void refusedTermsHoldInitUntilALaterAgreement() {
        Activity game = game();
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en");
        // The default true passed to PnSP.get shows that the refusal was actually written as
        // false, not just left unset.
        page(js(launchNext(game)), REFUSE);
        assertEquals(false, PnSP.get("termsAgree", true));
        assertEquals(0, initLoads());

        // A stored refusal does not skip the page: the next start opens the terms page again, and
        // agreeing then yields exactly one init.
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en");
        page(js(launchNext(game)), AGREE);
        assertEquals(1, initLoads());
    }

    // The switches: only term_method "none" or a Boolean termAgreed skip the page.
    @Test
    public void termsPageSkippedOnlyByNoneOrBooleanAgreement() throws Exception {
        Activity game = game();
        Map<String, Object> extra = new HashMap<>();
        // termAgreed given as the String "true" instead of a Boolean does not count, so the terms
        // page still opens and init does not run.
        extra.put("termAgreed", "true");
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en", extra);
        assertTrue(lastUrl(webView(launchNext(game))).endsWith("/term.html"));
        assertEquals(0, initLoads());

        config("term_method", "none");
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en");
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(1, initLoads());

        // Once term_method is empty again, only the Boolean termAgreed keeps the page away; the
        // count going to 2 is this start's init.
        config("term_method", "");
        extra.put("termAgreed", true);
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en", extra);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(2, initLoads());
    }

    // CN build: initWithAppID shows term_cn.html and agreement goes on to init.
    @Test
    public void cnInitShowsCnTermsAndAgreementGoesOnToInit() throws Exception {
        // cn true switches the terms page to term_cn.html; after agreement, langid holds the
        // language passed to initWithAppID.
        config("cn", "true");
        Activity game = game();
        AlraLor.initWithAppID(game, "a1", "k1", "gp", "zh-CN", null);
        PnMainActivity terms = launchNext(game);
        assertTrue(lastUrl(webView(terms)).endsWith("/term_cn.html"));
        assertEquals(0, initLoads());

        page(js(terms), AGREE);
        assertEquals(1, initLoads());
        assertEquals("zh-CN", PnSP.get("langid", ""));
    }

    // Init stores the start's values (channel + "_" + system language) and loads init.html with its bridge.
    @Test
    @Config(qualifiers = "ja")
    public void startStoresInitValuesAndLoadsInitPage() throws Exception {
        // With qualifiers ja, channel gp is stored as gp_ja, while langid keeps the argument en
        // rather than the system language.
        assertNotNull(started());
        assertEquals("a1", PnSP.get("appid", ""));
        assertEquals("k1", PnSP.get("appkey", ""));
        assertEquals("gp_ja", PnSP.get("channel", ""));
        assertEquals("en", PnSP.get("langid", ""));
    }

    // Rule: non-empty config appid/channel win over the game's arguments.
    @Test
    @Config(qualifiers = "ja")
    public void configAppidAndChannelOverrideTheArguments() throws Exception {
        // The channel from config still gets the system-language suffix, and appkey has no config
        // override, so it keeps k1.
        config("appid", "cfgApp");
        config("channel", "cfgCh");
        started();
        assertEquals("cfgApp", PnSP.get("appid", ""));
        assertEquals("cfgCh_ja", PnSP.get("channel", ""));
        assertEquals("k1", PnSP.get("appkey", ""));
    }

    // setLanguage stores the language that pages read in params.
    @Test
    public void setLanguageReachesThePages() throws Exception {
        JsApi js = started();
        // setLanguage writes langid directly. The page's later params call is answered on the init
        // WebView with the promise id and the new value under l.
        AlraLor.setLanguage("fr");
        assertEquals("fr", PnSP.get("langid", ""));
        page(js, "{\"method\":\"params\",\"promiseId\":\"p1\"}");
        String answer = lastJs(headless("init.html"));
        assertTrue(answer, answer.contains("\"promiseId\":\"p1\"") && answer.contains("\"l\":\"fr\""));
    }

    // Account and distinct id before sign-in and after a page saved the jwt and the signed state.
    @Test
    public void accountInfoFollowsTheSignedState() throws Exception {
        JsApi js = started();
        // Before any token there is no account, and the distinct id is a non-empty value that
        // repeated calls return unchanged.
        assertNull(AlraLor.getAccountInfo());
        String guid = AlraLor.getDistinctID();
        assertFalse(guid.isEmpty());
        assertEquals(guid, AlraLor.getDistinctID());

        String token = jwt("{\"uid\":\"u42\",\"age\":18,\"idmd5\":\"m5\",\"guest\":0,\"nick\":\"??>~\"}");
        // A saved jwt alone leaves getAccountInfo null; the account appears only after
        // privateSigned is saved too, here with persistence false.
        page(js, "{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"" + token + "\",\"persistence\":true}");
        assertNull(AlraLor.getAccountInfo());
        page(js, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");

        // Every value comes back as a String: numeric claims age 18 and guest 0 read as "18" and
        // "0", and aa-status, absent from the token, reads "". The distinct id switches from the
        // guid to the uid.
        Map<String, Object> account = AlraLor.getAccountInfo();
        assertEquals(token, account.get("jwt"));
        assertEquals("u42", account.get("uid"));
        assertEquals("18", account.get("age"));
        assertEquals("m5", account.get("idmd5"));
        assertEquals("0", account.get("guest"));
        assertEquals("", account.get("aa-status"));
        assertEquals("u42", AlraLor.getDistinctID());
    }

    // Rule: a malformed or uid-less token gives an empty account, never null; the game gets null / the guid.
    @Test
    public void malformedJwtGivesEmptyAccount() {
        // The signed state is set straight in tempCache, so only the token's shape decides each
        // outcome below.
        PnApplication.tempCache.put("privateSigned", "true");
        String guid = AlraLor.getDistinctID();
        // The tokens are empty, one-part, two-part, and two three-part tokens with unusable
        // payloads. parseJwt must still return an object whose fields are all empty strings.
        String[] bad = {"", "abc", "a.b", "h.bm90IGpzb24.s", "h.!!!.s"};
        for (String token : bad) {
            PnSP.put("jwt", token);
            PnAccountInfo info = PnJwtUtil.parseJwt();
            assertNotNull(token, info);
            assertEquals(token, "", info.getJwt());
            assertEquals(token, "", info.getUid());
            assertEquals(token, "", info.getGuest());
            assertNull(token, AlraLor.getAccountInfo());
            assertEquals(token, guid, AlraLor.getDistinctID());
        }
        // A well-formed token without a uid counts as signed out too: no account, and the distinct
        // id stays the guid.
        PnSP.put("jwt", jwt("{\"age\":18}"));
        assertNull(AlraLor.getAccountInfo());
        assertEquals(guid, AlraLor.getDistinctID());
    }

    // Config rule: a missing key or a missing config reads as "".
    @Test
    public void configMissingKeyReadsEmpty() throws Exception {
        // Both a missing key and a null configJSONObject read as an empty string rather than null
        // or an exception.
        assertEquals("", PnConfigParameterUtil.getConfig("no_such_key"));
        config("term_method", "none");
        assertEquals("none", PnConfigParameterUtil.getConfig("term_method"));
        PnApplication.configJSONObject = null;
        assertEquals("", PnConfigParameterUtil.getConfig("term_method"));
    }
}
