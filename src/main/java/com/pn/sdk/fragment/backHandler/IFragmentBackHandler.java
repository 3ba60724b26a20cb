/*
 * Contract for fragments that want the back key before the activity.
 */
package com.pn.sdk.fragment.backHandler;

public interface IFragmentBackHandler {
    /**
     * @return true when the back press was handled
     */
    boolean onBackPressed();
}
