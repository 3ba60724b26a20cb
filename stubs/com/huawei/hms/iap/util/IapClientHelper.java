/* Stand-in for com.huawei.hms.iap.util.IapClientHelper of the HMS IAP SDK (not served on Maven
 * Central): reads the result code and carrier id an IAP page puts in its result intent. A page
 * that gave no code reads as 1 (no result obtained from IAP). */
package com.huawei.hms.iap.util;

import android.content.Intent;

public class IapClientHelper {

    public static int parseRespCodeFromIntent(Intent data) {
        return data.getIntExtra("returnCode", 1);
    }

    public static String parseCarrierIdFromIntent(Intent data) {
        return data.getStringExtra("carrierId");
    }
}
