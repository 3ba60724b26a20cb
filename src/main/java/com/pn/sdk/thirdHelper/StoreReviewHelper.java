/*
 * Asks Google Play for an in-app review, and opens the store listing when that is not possible.
 * requestReviewFlow runs asynchronously. Its completion callback either launches the review flow
 * with the returned ReviewInfo or opens this package's listing. The callback holds the activity,
 * so the activity must still be usable when the task finishes.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pn.sdk.utils.PnLog;

/**
 * 打开评论页面或跳转商店。
 * Tries the Play in-app review flow first; when it cannot be requested the store listing opens.
 */
public class StoreReviewHelper {

    private static final String TAG = "AlraLor StoreReviewHelper";

    public static void openStoreReview(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    PnLog.d(TAG, "打开应用内评价");
                    // The task from launchReviewFlow is not observed, so the caller never learns
                    // whether a review was shown or submitted.
                    manager.launchReviewFlow(activity, task.getResult());
                } else {
                    PnLog.w(TAG, "应用内评价不可用，跳转商店: " + task.getException());
                    openStore(activity);
                }
            }
        });
    }

    /**
     * market:// opens the store app; without one, the Play web page opens in a browser.
     */
    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The app's own package name is used, so the listing that opens is always this app's.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // The https fallback opens whichever app handles web links, usually a browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
