/*
 * Keeps a persisted record of the events already reported, so each event is sent only once per
 * user. trackedEvent reads the JSON map from PnSP, checks the key, and writes the map back with
 * the key added. All of this runs under the instance lock, so two threads cannot both see the same
 * event as new.
 */
package com.pn.sdk.thirdHelper;

import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次性事件记录：每个用户每个事件只上报一次。
 * Reported names are kept in PnSP under "trackedEvents", keyed by the signed-in uid ("" before
 * sign-in) plus the event name.
 */
public class PnEventHelper {

    private static final String TAG = "AlraLor PnEventHelper";
    private static final String KEY_TRACKED_EVENTS = "trackedEvents";
    private static PnEventHelper instance;

    public static PnEventHelper getInstance() {
        if (instance == null) {
            instance = new PnEventHelper();
        }
        return instance;
    }

    /**
     * Test-and-set: returns true if the event was already reported for this user; otherwise
     * records it and returns false, so the caller reports it now.
     */
    public synchronized boolean trackedEvent(String eventName) {
        // Before sign-in the uid part is empty. An event reported then is keyed as ":name" and
        // reports again after sign-in under the real uid.
        String key = PnJwtUtil.parseJwt().getUid() + ":" + eventName;
        try {
            // When nothing is stored yet, the map starts empty.
            JSONObject tracked = new JSONObject(String.valueOf(PnSP.get(KEY_TRACKED_EVENTS, "{}")));
            if (tracked.has(key)) {
                PnLog.d(TAG, "已上报过事件：" + key);
                return true;
            }
            // The value stored is the report time in milliseconds. Only the presence of the key is
            // ever checked.
            tracked.put(key, System.currentTimeMillis());
            PnSP.put(KEY_TRACKED_EVENTS, tracked);
        } catch (JSONException e) {
            PnLog.e(TAG, "trackedEvent(" + eventName + ")发生异常：");
            e.printStackTrace();
        }
        // A JSON error also ends here with false, so the caller reports the event even though
        // nothing could be recorded.
        return false;
    }
}
