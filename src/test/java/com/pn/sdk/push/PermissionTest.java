/*
 * Drives the runtime-permission flow end to end under Robolectric. The game calls
 * AlraLor.requestPermissions, the started PnMainActivity shows permission.html, and the test plays
 * the page's QUERY and PERMIT calls. It then feeds the system dialog's answer back through
 * onRequestPermissionsResult. One shared listener records every callback into heard, so assertions
 * check the exact order and number of success and failure reports. The @Before step registers the
 * permissions with the package manager before any test asks for them.
 */
package com.pn.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.webkit.WebView;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.permissions.IRequestPermissionsListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runtime permissions through permission.html. */
public class PermissionTest extends PushTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * One word and a space per callback, so "success success " means two successes. JUnit makes a
     * new test instance for each test, so this starts empty in every test.
     */
    private final StringBuilder heard = new StringBuilder();
    private final IRequestPermissionsListener listener = new IRequestPermissionsListener() {
        @Override
        public void onSuccess() {
            heard.append("success ");
        }

        @Override
        public void onFailed() {
            heard.append("failed ");
        }
    };

    /** The platform defines CAMERA and RECORD_AUDIO as dangerous, as a device's package manager does. */
    @Before
    public void platformPermissions() {
        // RECORD_AUDIO is registered too, so the package manager knows it. Its failure in the last
        // test therefore comes from the manifest, as that test's name says.
        for (String name : new String[]{CAMERA, Manifest.permission.RECORD_AUDIO}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }

    /** The game asks for CAMERA; permission.html is shown and asks the system for it. */
    private ActivityController<PnMainActivity> askCamera(Activity game) throws Exception {
        // This call only records the start of PnMainActivity. The next line builds that activity
        // from the recorded intent so the test can drive it.
        AlraLor.requestPermissions(game, listener, false, CAMERA);
        ActivityController<PnMainActivity> shown =
                Robolectric.buildActivity(PnMainActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        idle();
        PnMainActivity act = shown.get();
        WebView wv = webView(act);
        assertEquals(PAGES + "permission.html", lastUrl(wv));
        // QUERY before any grant answers "-1", the value of PackageManager.PERMISSION_DENIED.
        // After the grant, the same query answers "0", PERMISSION_GRANTED.
        page(js(wv), call("permission", "action", "QUERY", "permission", CAMERA, "promiseId", "q"));
        assertEquals("-1", answer(wv).getString("result"));
        // PERMIT must ask the system with Api.REQUEST_PERMISSION_CODE, because the tests feed the
        // result back under that code. The ACTION_REQUEST_PERMISSIONS intent it starts is the
        // system dialog.
        page(js(wv), call("permission", "action", "PERMIT", "permission", CAMERA, "promiseId", "p"));
        assertEquals(Api.REQUEST_PERMISSION_CODE, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).getNextStartedActivity().getAction());
        return shown;
    }

    // The user grants the permission on the system dialog; the page and the game hear it.
    @Test
    public void grantedThroughThePermissionPage() throws Exception {
        PnMainActivity act = askCamera(game()).get();
        // Robolectric shows no real dialog. The grant is set on the app shadow first, so later
        // permission checks see CAMERA as granted, and then the result is delivered by hand under
        // the same code.
        shadowOf(app).grantPermissions(CAMERA);
        act.onRequestPermissionsResult(Api.REQUEST_PERMISSION_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("0", answer(webView(act)).getString("result"));
        assertEquals("success ", heard.toString());

        // asked again once granted: no page
        Activity game = game();
        AlraLor.requestPermissions(game, listener, false, CAMERA);
        // The second success is reported at once, with no idle and no page, so heard now holds two
        // entries.
        assertEquals("success success ", heard.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // The user denies; the page hears -1 and, when it closes, the game hears the failure.
    @Test
    public void deniedThroughThePermissionPage() throws Exception {
        ActivityController<PnMainActivity> shown = askCamera(game());
        PnMainActivity act = shown.get();
        act.onRequestPermissionsResult(Api.REQUEST_PERMISSION_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("-1", answer(webView(act)).getString("result"));
        // Denial alone reports nothing to the game. The failure arrives only through the teardown
        // below, so reporting it on the dialog result would break this line.
        assertEquals("", heard.toString());
        page(js(act), call("close"));
        assertTrue(act.isFinishing());
        shown.pause().stop().destroy(); // the system destroys the finished activity
        // Runs the work queued by destroy. Only after this does the listener hear "failed ".
        idle();
        assertEquals("failed ", heard.toString());
    }

    // A permission the manifest lacks fails at once, without a page.
    @Test
    public void permissionMissingFromTheManifestFails() {
        Activity game = game();
        AlraLor.requestPermissions(game, listener, false, Manifest.permission.RECORD_AUDIO);
        // No idle is needed: the failure is reported during the call itself.
        assertEquals("failed ", heard.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
