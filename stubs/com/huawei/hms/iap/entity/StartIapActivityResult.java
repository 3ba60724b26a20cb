/* Stand-in for com.huawei.hms.iap.entity.StartIapActivityResult of the HMS IAP SDK (not served on
 * Maven Central): the IAP page to open. */
package com.huawei.hms.iap.entity;

import android.content.Context;
import android.content.Intent;

public class StartIapActivityResult {
    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Context context) {
        context.startActivity(intent);
    }
}
