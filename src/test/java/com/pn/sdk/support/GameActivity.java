package com.pn.sdk.support;

import android.app.Activity;

/** The game's launcher activity in tests. */
public class GameActivity extends Activity {
}
