/*
 * Opens the app's details page in system settings through an ActivitySource. The return is
 * delivered, with the given request code, to whatever the source wraps.
 */
package com.pn.sdk.permissions.baselibrary.overlay.setting;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.utils.PnLog;

/**
 * The app's details page in the system settings, where the user can grant permissions by hand.
 */
public class LSettingPage {

    private static final String TAG = "AlraLor LSettingPage";

    /**
     * Starts go through the source rather than a Context, so startActivityForResult is available.
     */
    private final ActivitySource mSource;

    public LSettingPage(ActivitySource source) {
        this.mSource = source;
    }

    /**
     * 跳转到应用详情设置页面
     *
     * @param requestCode 返回时 onActivityResult 收到的请求码
     */
    public void start(int requestCode) {
        String packageName = mSource.getContext().getPackageName();
        PnLog.d(TAG, "start(" + requestCode + ") " + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects which app's details page opens.
        intent.setData(Uri.fromParts("package", packageName, null));
        mSource.startActivityForResult(intent, requestCode);
    }
}
