/*
 * Base for the push, notification, permission and provider tests. It adds one helper over SdkTest
 * that reads every notification posted to the shadow NotificationManager back as plain strings.
 */
package com.pn.sdk.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pn.sdk.support.SdkTest;


import java.util.ArrayList;
import java.util.List;

/** The notifications the system shows, for the push, notification, permission and China-provider tests. */
abstract class PushTest extends SdkTest {
    /** "title: text" of every notification the system shows. */
    List<String> shown() {
        List<String> shown = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Joins the title and text extras. A missing extra is printed as "null", e.g. "Sale:
            // null".
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }
}
