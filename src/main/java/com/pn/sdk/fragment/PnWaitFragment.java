package com.pn.sdk.fragment;

/**
 * The wait page (wait.html) that JsApi "wait" shows on top and removes by class name. Back on it
 * asks to leave the game (PnMainActivity.onBackEvent).
 */
public class PnWaitFragment extends BaseFragment {
}
