/*
 * Drives a PnMainActivity opened from a game by playing the JSON calls a page would send to its
 * JsApi bridge, then checks how the window responds. It covers the close-button layout's
 * visibility, a wait page pushed on top and removed again, the back key handed to the page as
 * script, the home page, and closing. The second test contrasts the page's backNavigation call in
 * two kinds of window: a web-content window finishes at once, while a sign-in window stays open
 * and shows an alert dialog.
 */
package com.pn.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.support.SdkTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pages steering their window: close, home page, close button, wait page, back key. */
public class WindowControlTest extends SdkTest {

    @Test
    public void pagesSteerTheirWindow() throws Exception {
        Activity game = game();
        AlraLor.userCenter(game, "s1", "nick", "1.0", null);
        PnMainActivity act = launchNext(game);
        WebView wv = webView(act);
        JsApi js = js(wv);
        // The layout is looked up once and checked after each call; hideClose toggles it between
        // VISIBLE and GONE, and it is still GONE after the home page load.
        View buttons = act.findViewById(R.id.btnLayout);

        page(js, call("hideClose", "hidden", false));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        page(js, call("hideClose", "hidden", true));
        assertEquals(View.GONE, buttons.getVisibility());

        // A wait with a message and positive seconds pushes a PnWaitFragment on wait.html that
        // receives the message as page data; an empty message with 0 seconds removes it without
        // finishing the window.
        page(js, call("wait", "msg", "m", "seconds", 5));
        BaseFragment wait = topFragment(act);
        assertTrue(wait instanceof PnWaitFragment);
        assertEquals(PAGES + "wait.html", lastUrl(wait.getPnWebview()));
        assertEquals("m", pageData(wait.getPnWebview()).getString("msg"));
        page(js, call("wait", "msg", "", "seconds", 0));
        assertFalse(topFragment(act) instanceof PnWaitFragment);
        assertFalse(act.isFinishing());

        // The back key is not acted on natively: it reaches the page as a script call, read back
        // as the last evaluated JavaScript.
        act.onBackPressed();
        idle();
        assertEquals("AlraLor.proceeBackNavigation()", lastJs(wv));

        page(js, call("homepage"));
        assertEquals(PAGES + "main.html", lastUrl(wv));
        assertEquals(View.GONE, buttons.getVisibility());
        assertNull(act.getIntent().getStringExtra("type"));

        // The manager is taken before closing, so the test can still reach it once the window is
        // finishing.
        SingleFragmentManager manager = topFragment(act).getSingleFragmentManager();
        page(js, call("close"));
        assertTrue(act.isFinishing());
        // the closed window's manager adds nothing more
        manager.replaceFragment(BaseFragment.class, new Bundle());
        assertEquals(0, act.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void backLeavesAWebPageButAsksBeforeLeavingAnSdkPage() throws Exception {
        Activity game = game();
        AlraLor.showWebContent(game, "https://e.com/a");
        PnMainActivity web = launchNext(game);
        // The buttons are shown first, so backNavigation finishing the window without a dialog
        // does not depend on the close button being hidden.
        page(js(web), call("hideClose", "hidden", false));
        page(js(web), call("backNavigation"));
        assertTrue(web.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlraLor.signIn(game);
        PnMainActivity signIn = launchNext(game);
        page(js(signIn), call("backNavigation"));
        assertFalse(signIn.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
