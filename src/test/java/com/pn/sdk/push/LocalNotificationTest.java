/*
 * Checks local notifications end to end with WorkManager's test driver. Each test starts a test
 * WorkManager, schedules notifications through AlraLor or a page's JsApi, then marks a work's
 * initial delay as met so it runs and posts. The notification id is the unique work name, so work
 * finds a notification's only WorkInfo by id. shown() (inherited) lists what was posted as "title:
 * body", and clearing the delegate afterwards lets the next test start a fresh WorkManager.
 */
package com.pn.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pn.sdk.AlraLor;
import com.pn.sdk.wrappWebview.JsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Local notifications: scheduled as WorkManager work, posted when the work runs. */
public class LocalNotificationTest extends PushTest {
    /**
     * Driver for this test's WorkManager, set up again before every test.
     */
    private TestDriver driver;

    @Before
    public void startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        driver = WorkManagerTestInitHelper.getTestDriver(app);
    }

    @After
    public void stopWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Requires exactly one work under the id, naming the id in the failure message, so a missing
     * or duplicated schedule fails here.
     */
    private WorkInfo work(String id) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(id).get();
        assertEquals(id, 1, infos.size());
        return infos.get(0);
    }

    /** WorkManager's time for the work comes: it runs. */
    private void due(String id) throws Exception {
        // Marks the delay as met, so the work runs at once instead of after its 60 seconds or one
        // hour.
        driver.setInitialDelayMet(work(id).getId());
    }

    // The game sets a notification by delay and by date; each is posted only when its work runs.
    @Test
    public void gameNotificationsArePostedWhenTheirTimeComes() throws Exception {
        // One notification by delay (60) and one by a Date an hour ahead. Both stay queued until
        // due is called.
        AlraLor.setNotification("daily", 60, "Come back", "Your reward is waiting", null);
        AlraLor.setNotification("event", new Date(System.currentTimeMillis() + 3_600_000), "Event", "It starts now", null);
        assertEquals(WorkInfo.State.ENQUEUED, work("daily").getState());
        assertTrue(shown().isEmpty());

        due("daily");
        // Only daily is posted here; event's work has not run yet.
        assertEquals(Collections.singletonList("Come back: Your reward is waiting"), shown());
        assertEquals(WorkInfo.State.SUCCEEDED, work("daily").getState());
        due("event");
        assertTrue(shown().toString(), shown().contains("Event: It starts now"));
    }

    // A page sets notifications (date text or timestamp) and deletes them; deleted ones are never posted.
    @Test
    public void pageSetsAndDeletesNotifications() throws Exception {
        config("term_method", "none");
        AlraLor.startWithAppID(game(), "a1", "k1", "gp", "en");
        idle();
        JsApi js = js(headless("init.html"));
        // Two date forms: text in "yyyy-MM-dd HH:mm:ss" an hour ahead, and Unix seconds a day
        // ahead (now / 1000 + 86400). The text "tomorrow" fits neither, so d schedules no work.
        String inAnHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 3_600_000));
        String inADay = String.valueOf(System.currentTimeMillis() / 1000 + 86_400);
        page(js, call("setNotification", "notification_id", "a", "datetime", inAnHour, "title", "A", "body", "a"));
        page(js, call("setNotification", "notification_id", "b", "datetime", inADay, "title", "B", "body", "b"));
        page(js, call("setNotification", "notification_id", "c", "datetime", inADay, "title", "C", "body", "c"));
        page(js, call("setNotification", "notification_id", "d", "datetime", "tomorrow", "title", "D", "body", "d"));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("d").get().isEmpty());

        // Deleting a cancels its work, while b still runs and posts.
        page(js, call("deleteNotifications", "notification_ids", "[\"a\"]"));
        assertEquals(WorkInfo.State.CANCELLED, work("a").getState());
        due("b");
        assertEquals(Collections.singletonList("B: b"), shown());

        // An empty notification_ids cancels the rest (c), and the earlier post of b stays the only
        // one.
        page(js, call("deleteNotifications", "notification_ids", ""));
        assertEquals(WorkInfo.State.CANCELLED, work("c").getState());
        assertEquals(Collections.singletonList("B: b"), shown());
    }
}
