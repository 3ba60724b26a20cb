/*
 * Callback that reports the outcome of a feed share through a single string.
 */
package com.pn.sdk.thirdHelper;

/**
 * Share result: null means success, otherwise "cancel" or "error".
 */
public interface IFeedListener {
    void onError(String error);
}
