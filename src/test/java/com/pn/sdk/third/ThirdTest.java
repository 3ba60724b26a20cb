/*
 * The base for the third-party tests. It installs the GameStrings and RecordingWebView shadows for
 * every subclass, and empties the static GameStrings map before each test so no string value
 * carries over from an earlier test. It also provides the two start sequences: a global start and
 * a CN start that configures Toutiao.
 */
package com.pn.sdk.third;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.pn.sdk.AlraLor;
import com.pn.sdk.support.RecordingWebView;
import com.pn.sdk.support.SdkTest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Helpers of the third-party tests: the game's string values and Facebook app, the starts. */
@Config(shadows = {RecordingWebView.class, GameStrings.class})
abstract class ThirdTest extends SdkTest {
    @Before
    public void noGameStrings() {
        GameStrings.VALUES.clear();
    }

    /** The game's Facebook app: its app id, and Facebook's init provider started as Android starts it. */
    void facebookApp() {
        // The same id is set as the game's facebook_appid string and directly in FacebookSdk,
        // together with a client token. Setting up FacebookInitProvider afterwards runs the
        // Facebook initialization that Android would otherwise trigger at app start.
        GameStrings.VALUES.put("facebook_appid", "1234567890");
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("client-token");
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** A global start with the terms page off. */
    Activity started() throws Exception {
        config("term_method", "none");
        Activity game = game();
        AlraLor.startWithAppID(game, "a1", "k1", "gp", "en");
        idle();
        return game;
    }

    /** A CN start with Toutiao (AppLog) configured and READ_PHONE_STATE granted. */
    Activity startedCn() throws Exception {
        config("cn", "true");
        config("toutiao_appid", "t1");
        config("channel", "c1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity game = game();
        AlraLor.initWithAppID(game, "a1", "k1", "c1", "zh", Collections.singletonMap("termAgreed", true));
        idle();
        return game;
    }
}
