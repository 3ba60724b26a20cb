/*
 * Checks the foreground tick. Bringing GameActivity up loads alive.html headlessly at once. Every
 * two minutes of main-looper time loads alive.html again, plus antiaddiction.html when the
 * antiaddiction config is on. Moving to the background stops the tick. A page opened with
 * disable_fcm_dialog pauses the anti-addiction check until that page is closed and destroyed.
 */
package com.pn.sdk.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.support.RecordingWebView;
import com.pn.sdk.support.SdkTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The game in the foreground: alive.html at once, antiaddiction.html every two minutes while it applies. */
public class HeartbeatTest extends SdkTest {

    private static void twoMinutes() {
        // Emptied first so the checks after this call see only pages loaded during these two
        // minutes. Without it, alive.html from the start would still count at the end of the first
        // test.
        RecordingWebView.LOADED.clear();
        // Advances the paused main looper's clock by two minutes and runs every task due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void foregroundSendsTheHeartbeatAndTheTickChecksAntiAddiction() throws Exception {
        config("antiaddiction", "true");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        assertTrue(PnApplication.isForground);
        assertNotNull(headless("alive.html"));
        // Even with the config on, antiaddiction.html waits for the first tick.
        assertNull(headless("antiaddiction.html"));

        twoMinutes();
        assertNotNull(headless("antiaddiction.html"));
        assertNotNull(headless("alive.html"));

        game.pause().stop();
        // Once paused and stopped, the app counts as background, and a full tick then loads
        // nothing.
        assertFalse(PnApplication.isForground);
        twoMinutes();
        assertNull(headless("alive.html"));
    }

    @Test
    public void aDisableFcmDialogPagePausesTheCheckUntilItCloses() throws Exception {
        ActivityController<GameActivity> gameController = Robolectric.buildActivity(GameActivity.class).setup();
        Activity game = gameController.get();
        twoMinutes();
        assertNotNull(headless("alive.html"));
        // Without the antiaddiction config, the tick loads only alive.html.
        assertNull(headless("antiaddiction.html"));

        // Turned on only after the game has started, so later ticks would load antiaddiction.html
        // unless the page pauses them.
        config("antiaddiction", "true");
        AlraLor.showWebContent(game, "https://e.com/a?disable_fcm_dialog");
        ActivityController<PnMainActivity> web =
                Robolectric.buildActivity(PnMainActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        twoMinutes();
        assertNull(headless("antiaddiction.html"));

        // the app goes to the background and comes back with the page still open: still paused
        gameController.pause().stop();
        web.pause().stop();
        // The web page returns to the foreground while still open, and the pause must survive
        // that.
        web.restart().resume();
        twoMinutes();
        assertNull(headless("antiaddiction.html"));

        // the page closes; the game comes back and the system destroys the finished activity
        page(js(web.get()), call("close"));
        assertTrue(web.get().isFinishing());
        // Follows the system order: the finishing page pauses, the game resumes, and then the page
        // stops and is destroyed. The check resumes only after all of that.
        web.pause();
        gameController.restart().resume();
        web.stop().destroy();
        twoMinutes();
        assertNotNull(headless("antiaddiction.html"));
    }
}
