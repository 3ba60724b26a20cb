package com.pn.sdk.activitys;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's activities: PnMainActivity and the WeChat entry activities, which have no
 * layout of their own. The window look comes from each activity's manifest theme.
 */
public class BaseActivity extends AppCompatActivity {
}
