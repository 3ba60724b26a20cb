/*
 * Covers remote push. Firebase messages and token refreshes go through PnFirebaseMessagingService,
 * and Ali push registration runs when PnProvider is set up, as on a process start. The GameAssets
 * shadow serves a test's config text as assets/alralor/config.json: processStart sets it just
 * before the provider starts, and @After clears it so later tests read the real assets. Each test
 * then checks PnSP for what the SDK stored.
 */
package com.pn.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.AlraLor;
import com.pn.sdk.application.PnProvider;
import com.pn.sdk.firebase.PnFirebaseMessagingService;
import com.pn.sdk.utils.PnSP;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Remote push: Firebase messages and token, Ali push registration at start. */
@Config(shadows = RemotePushTest.GameAssets.class)
public class RemotePushTest extends PushTest {

    /** The game's own assets/alralor/config.json, when a test gives one. */
    @Implements(AssetManager.class)
    public static class GameAssets extends ShadowArscAssetManager14 {
        /**
         * Static because Robolectric creates the shadow instance itself. Null turns the override
         * off.
         */
        static String config;
        @RealObject AssetManager real;

        @Implementation
        protected InputStream open(String fileName, int accessMode) throws IOException {
            // Only this one path is replaced. All other assets, and this path when config is null,
            // go to the real method.
            if (config != null && fileName.equals("alralor/config.json")) {
                return new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
            }
            // Reaches the real AssetManager.open through the @Direct reflector. Calling real.open
            // here would re-enter this shadow.
            return reflector(Assets.class, real).open(fileName, accessMode);
        }
    }

    @ForType(AssetManager.class)
    interface Assets {
        @Direct
        InputStream open(String fileName, int accessMode);
    }

    @After
    public void noGameConfig() {
        GameAssets.config = null;
    }

    /** Android starts the app again: the provider reads the game's config. */
    private void processStart(String config) {
        GameAssets.config = config;
        // Creates the provider and runs its onCreate, the point at which the tests expect the
        // config to be read.
        Robolectric.setupContentProvider(PnProvider.class);
    }

    // An FCM message with a title and body is posted; a new token is stored for the pages.
    @Test
    public void firebaseMessageIsPostedAndNewTokenStored() {
        PnFirebaseMessagingService service = Robolectric.buildService(PnFirebaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        // The gcm.n.* keys give the message a notification part with a title and a body. The
        // service is expected to post it as one notification.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Sale");
        message.putString("gcm.n.body", "50% off today");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(Collections.singletonList("Sale: 50% off today"), shown());

        Bundle data = new Bundle();
        data.putString("k", "v");
        // A data-only message must post nothing, so the count stays at 1.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shown().size());

        service.onNewToken("fcm-token-2");
        // The token is read back under the firebaseToken key.
        assertEquals("fcm-token-2", PnSP.get("firebaseToken", ""));
    }

    // With Ali push configured, the start registers and stores the device id; a CN build registers at init.
    @Test
    public void aliPushRegistersAtStartAndStoresTheDeviceId() throws Exception {
        processStart("{\"alipush_id\":\"333\",\"alipush_secret\":\"s\",\"term_method\":\"none\"}");
        String deviceId = (String) PnSP.get("oneToken", "");
        // Only checks that registration at start stored something, not the form of the id.
        assertFalse(deviceId.isEmpty());

        // Cleared so the next checks can tell whether the second start registers.
        PnSP.put("oneToken", "");
        processStart("{\"alipush_id\":\"333\",\"alipush_secret\":\"s\",\"term_method\":\"none\",\"cn\":\"true\"}");
        // With cn set to true, the start alone stores nothing. Registration waits for
        // initWithAppID, after which the same device id is stored again.
        assertEquals("", PnSP.get("oneToken", ""));
        AlraLor.initWithAppID(game(), "a1", "k1", "cn", "zh", null);
        idle();
        assertEquals(deviceId, PnSP.get("oneToken", ""));
    }
}
