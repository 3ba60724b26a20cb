/*
 * Robolectric tests of the SDK's share calls. Each test starts the game through ThirdTest and
 * calls an AlraLor share method with a callback that writes into feed. It then checks the
 * activities started, the toasts shown and the callback value. Facebook answers are built as
 * protocol result intents from the share's own request intent, and are handed to
 * AlraLor.onActivityResult with that share's request code.
 */
package com.pn.sdk.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.pn.sdk.AlraLor;
import com.pn.sdk.utils.PnSP;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sharing to Facebook and Instagram, and the game's onActivityResult carrying Facebook's answer back. */
public class SharingTest extends ThirdTest {
    /**
     * A one-element array so the lambdas can write into it. It starts at "none" so a test can tell
     * a callback that never ran from one that passed null, as a successful Facebook post does.
     */
    private final String[] feed = {"none"};

    /**
     * Registers the package with the shadow PackageManager. Before this the shares must stop at an
     * install toast; after it they go on to the app.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Bitmap image() {
        // A small blank image; its pixels are never checked, only where the image ends up.
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    // A link and an image shared to Facebook; the game's onActivityResult brings cancel and success back.
    @Test
    public void facebookSharesAnswerThroughTheGamesOnActivityResult() throws Exception {
        facebookApp();
        install("com.facebook.katana");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install, as any normal permission
        Activity game = started();

        // With the app id set and the Facebook app installed, the link share must start
        // FacebookActivity for a result rather than show a toast.
        AlraLor.facebookFeedWithMessage(game, "quote", "https://e.com/x", null, e -> feed[0] = e);
        ShadowActivity.IntentForResult link = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), link.intent.getComponent().getClassName());
        // The cancel answer is built the way Facebook's protocol builds one, from the request
        // intent plus a FacebookOperationCanceledException, and it must reach the callback as
        // "cancel".
        AlraLor.onActivityResult(link.requestCode, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(link.intent, null, new FacebookOperationCanceledException()));
        assertEquals("cancel", feed[0]);

        AlraLor.facebookFeedWithImage(game, image(), null, e -> feed[0] = e);
        ShadowActivity.IntentForResult photo = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), photo.intent.getComponent().getClassName());
        // A result bundle that holds a postId and no error marks the post as done. The callback
        // must then receive null rather than an error string.
        Bundle posted = new Bundle();
        posted.putString("postId", "post1");
        AlraLor.onActivityResult(photo.requestCode, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(photo.intent, posted, null));
        assertNull(feed[0]);
    }

    // Without the Facebook or Instagram app the translated install message shows; with Instagram the image goes to its share chooser.
    @Test
    public void sharingNeedsTheAppsAndInstagramGetsTheImageFile() throws Exception {
        // translateContent holds the JSON the translated messages come from. The keys set here are
        // the ones the install toasts are expected to show.
        PnSP.put("translateContent", "{\"ALERT_INSTALL_FB\":\"Install Facebook\",\"ALERT_INSTALL_INSTAGRAM\":\"Install Instagram\"}");
        // External storage must be mounted, because the Instagram share later writes the image
        // into the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity game = started();

        // Neither app is installed here, so every share must stop at a toast. No activity starts,
        // and the callbacks never run, so feed stays "none".
        AlraLor.facebookFeedWithMessage(game, "quote", "https://e.com/x", e -> feed[0] = e);
        idle();
        assertEquals("Install Facebook", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees the toast from the image share and not the one left
        // over from the link share.
        ShadowToast.reset();
        AlraLor.facebookFeedWithImage(game, image(), e -> feed[0] = e);
        idle();
        assertEquals("Install Facebook", ShadowToast.getTextOfLatestToast());
        AlraLor.instagramFeedWithImage(game, image());
        idle();
        assertEquals("Install Instagram", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("none", feed[0]);

        // Once Instagram is installed, the same image share must go on to a chooser instead of a
        // toast.
        install("com.instagram.android");
        set("com.pn.sdk.utils.PnUtils", "lastClick", 0L);
        AlraLor.instagramFeedWithImage(game, image(), null);
        // The chooser wraps an intent aimed at the Instagram package. Its stream is a content Uri
        // from the com.pn.sdk.fileprovider authority, and the Uri's last path segment must name a
        // real file in the external cache directory.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pn.sdk.fileprovider", stream.getAuthority());
        assertTrue(new File(game.getExternalCacheDir(), stream.getLastPathSegment()).isFile());
    }
}
