/*
 * Keeps the first child of the activity's content frame sized to the visible part of the window. A
 * global layout listener compares the visible frame's bottom with the root view's height on every
 * layout pass and sets the child's height to match.
 */
package com.pn.sdk.activitys;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pn.sdk.utils.PnLog;

/**
 * adjustResize does not resize a full-screen window when the soft keyboard opens (Android issue
 * 5497), so input fields end up under the keyboard. This resizes the content view to the part of
 * the window the keyboard leaves visible.
 */
public class AndroidBug5497Workaround {

    private static final String TAG = "AlraLor AndroidBug5497Workaround";

    private final View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always goes on to measure.
     */
    private int usableHeightPrevious;

    /**
     * Call after setContentView.
     */
    public static void assistActivity(Activity activity) {
        // The instance is held only through the listener it adds to the view tree, so nothing more
        // needs to be kept.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // getChildAt(0) is null before setContentView, which is why the call must come after it.
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        // Skipping unchanged heights breaks the loop that requestLayout would otherwise start,
        // since it triggers another layout pass.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;
        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams layoutParams = mChildOfContent.getLayoutParams();
        // A gap of more than a quarter of the root height counts as a keyboard. For example, with
        // root 2000 and a visible bottom of 1200, the gap of 800 exceeds 500. A gap of 100 does
        // not, so the height goes back to MATCH_PARENT.
        if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
            // Keyboard shown: end the content at the keyboard's top
            int[] location = new int[2];
            mChildOfContent.getLocationOnScreen(location);
            // The child's top on screen is subtracted so that its bottom lands on the visible
            // bottom. With a top of 80 and a visible bottom of 1200, the height is 1120.
            layoutParams.height = usableHeightNow - location[1];
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        PnLog.d(TAG, "content height: " + layoutParams.height);
        mChildOfContent.requestLayout();
    }
}
