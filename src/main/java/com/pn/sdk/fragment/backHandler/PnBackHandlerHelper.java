/*
 * Routes a back press to the fragments of an activity or of a parent fragment, through one shared
 * search over a fragment manager.
 */
package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * Hands the back key to fragments. Never pops the back stack: when no fragment handles it, the
 * caller's own back logic runs.
 */
public class PnBackHandlerHelper {

    private static final String TAG = "AlraLor PnBackHandlerHelper";

    /**
     * @return true when a child fragment of fragment handled the back key
     */
    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    /**
     * @return true when a fragment of activity handled the back key
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    /**
     * Only the top-most visible fragment that implements IFragmentBackHandler is asked.
     */
    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Searches from the end of the list, so the fragment added last is asked first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Hidden fragments and fragments without the interface are skipped. For example, in [A
            // handler, B hidden handler, C plain], C and B are passed over and A is asked.
            if (fragment.isVisible() && fragment instanceof IFragmentBackHandler) {
                boolean handled = ((IFragmentBackHandler) fragment).onBackPressed();
                PnLog.d(TAG, "handleBackPress: " + fragment + " handled: " + handled);
                // The search stops at the first match even if it returns false, so fragments below
                // that match are never asked.
                return handled;
            }
        }
        // Also the result when the list is empty.
        return false;
    }
}
