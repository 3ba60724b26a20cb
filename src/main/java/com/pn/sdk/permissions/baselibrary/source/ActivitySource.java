/*
 * Wraps one Activity so permission code can get a Context and start pages for a result through a
 * single object. The activity is held strongly for as long as the wrapper lives.
 */
package com.pn.sdk.permissions.baselibrary.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * An Activity as the place permission pages are started from.
 */
public class ActivitySource {

    private final Activity mActivity;

    public ActivitySource(Activity activity) {
        this.mActivity = activity;
    }

    public Context getContext() {
        return mActivity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // The result comes back to the wrapped activity's onActivityResult with this requestCode.
        mActivity.startActivityForResult(intent, requestCode);
    }
}
