package com.pn.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.support.SdkTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** alralor:// links opened into PnMainActivity. */
public class DeepLinkTest extends SdkTest {

    private PnMainActivity open(String link) {
        // setClass targets PnMainActivity directly, so the test does not depend on intent-filter
        // matching of the scheme.
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, PnMainActivity.class));
    }

    @Test
    public void purchaseLinkAsksTheGameToPay() {
        PnMainActivity act = open("alralor://pay?action=purchaseIntent&productIdentifier=gem");
        // The game receives productIdentifier from the link under the extra productid.
        assertEquals("gem", broadcasts(AlraLor.ACTION_REQUEST_PAYMENT).get(0).getStringExtra("productid"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void authorizeLinkOpensTheConfiguredHostsUrlWithTheSessionOnlyWhenSignedIn() throws Exception {
        // Only this host may receive the session in this test.
        config("authorize_host", "e.com");
        String link = "alralor://auth?action=authorizeIntent&url=https%3A%2F%2Fe.com%2Fa";
        PnMainActivity act = open(link);
        assertEquals(GameActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ERROR_NOT_LOGIN", ShadowToast.getTextOfLatestToast());
        assertEquals(link, PnApplication.tempCache.get("authorizeIntent"));
        assertTrue(act.isFinishing());

        // A stored jwt plus privateSigned "true" in tempCache together count as signed in here.
        PnSP.put("jwt", "J");
        PnApplication.tempCache.put("privateSigned", "true");
        open(link);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The url keeps its path and gains a query that ends in jwt=J. The assertion message
        // prints the actual url on failure.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://e.com/a?") && browser.getDataString().endsWith("jwt=J"));
        // a url on another host never gets the session
        open("alralor://auth?action=authorizeIntent&url=https%3A%2F%2Fother.org%2Fa");
        // getNextStartedActivity removes what it returns, so null means this open started nothing
        // at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link with no action just returns to the game.
        PnMainActivity plain = open("alralor://open");
        assertEquals(GameActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());
    }
}
