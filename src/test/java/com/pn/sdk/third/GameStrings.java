/*
 * A Robolectric shadow of Resources.getText that lets a test put its own text under a resource
 * entry name in the static VALUES map. Ids whose entry name is not in the map fall through to the
 * real method. The map is static and shared by all tests, so ThirdTest clears it before each one.
 */
package com.pn.sdk.third;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Test shadow: the game's own values of the SDK's string resources (facebook_appid, pn_applovin_sdk_key). */
@Implements(Resources.class)
public class GameStrings extends ShadowResources {
    public static final Map<String, String> VALUES = new HashMap<>();
    @RealObject private Resources real;

    @Implementation
    protected CharSequence getText(int id) {
        // Lookup is by entry name, not id, so a value applies whatever id the build gives that
        // resource. The @Direct reflector call runs the real Resources.getText rather than this
        // shadow again, which would otherwise call itself.
        String value = VALUES.get(real.getResourceEntryName(id));
        return value != null ? value : reflector(Texts.class, real).getText(id);
    }

    @ForType(Resources.class)
    interface Texts {
        @Direct
        CharSequence getText(int id);
    }
}
