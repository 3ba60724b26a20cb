package com.pn.sdk.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.support.SdkTest;
import com.pn.sdk.utils.PnSP;

import org.junit.Test;

public class StartTest extends SdkTest {

    @Test
    public void providerStartsTheSdk() {
        assertNotNull(PnApplication.configJSONObject);
        assertEquals(GameActivity.class.getName(), PnSP.get("mainClassName", ""));
    }

    @Test
    public void firstStartShowsTermsAndAgreementGoesOnToInit() {
        Activity game = game();
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en", null);
        PnMainActivity terms = launchNext(game);
        assertTrue(lastUrl(webView(terms)).endsWith("term.html"));

        page(js(terms), "{\"method\":\"notify\",\"notice\":\"AlraLorTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}");
        assertEquals(true, PnSP.get("termsAgree", false));
        assertNotNull(headless("init.html"));
        assertEquals("a1", PnSP.get("appid", ""));
    }
}
