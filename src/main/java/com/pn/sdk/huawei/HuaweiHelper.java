/*
 * Decides whether the app should run as a Huawei build. The answer is true only when the HMS
 * availability class can be loaded and a string resource flag reads exactly "true". Further
 * private probes ask HMS Core and Google Play services for their availability codes and read the
 * OS brand by reflection. Each probe either catches its errors and returns false, or, for the
 * Google Play check, lets them propagate.
 */
package com.pn.sdk.huawei;

import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class HuaweiHelper {

    private static final String TAG = "AlraLor HuaweiHelper";

    /**
     * Compared, ignoring case, with the brand returned by com.huawei.system.BuildEx.getOsBrand.
     */
    private static final String HARMONY_OS = "harmony";

    public static boolean isHarmonyOS() {
        PnLog.d(TAG, "判断是否华为包...");

        // && short-circuits, so the resource flag is read only when the HMS class is present.
        if (isHmsAvailable() && isHuaweiChannel()) {
            PnLog.d(TAG, "设备支持华为系统&&华为渠道包");
            return true;
        } else {
            PnLog.d(TAG, "设备厂商：" + Build.MANUFACTURER);
            return false;
        }
    }

    private static boolean isHuaweiChannel() {
        try {
            String huaweiChannel = PnApplication.mPnApplication.getString(R.string.pn_huawei_channnel);
            PnLog.d(TAG, "pn_huawei_channnel: " + huaweiChannel);
            // Only the exact, case-sensitive text "true" counts. Any throwable, such as a missing
            // resource or an application that is not yet set, is caught and yields false.
            if (huaweiChannel.equals("true")) {
                PnLog.d(TAG, "华为渠道");
                return true;
            }
        } catch (Throwable th) {
            PnLog.w(TAG, "非华为渠道，忽略下面的日志输出");
            th.printStackTrace();
        }
        PnLog.d(TAG, "非华为渠道");
        return false;
    }

    private static boolean isHmsAvailable() {
        PnLog.d(TAG, "isHmsAvailable...");
        try {
            // Loading the class proves only that the HMS library is packaged with the app, not
            // that HMS Core is installed or usable on the device.
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.d(TAG, "存在华为代码com.huawei.hms.api.HuaweiApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            PnLog.w(TAG, "java.lang.ClassNotFoundException: com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.w(TAG, "华为服务不可用。");
            return false;
        }
    }

    private static boolean isHmsCoreServicesAvailable() {
        boolean isAvailable = false;
        try {
            int resultCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PnApplication.mPnApplication);
            PnLog.d(TAG, "isHuaweiMobileServicesAvailable = " + resultCode);
            // Only the SUCCESS result code gives true. Any other code, or any exception, leaves
            // isAvailable false.
            if (resultCode == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                PnLog.d(TAG, "isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS");
                isAvailable = true;
            }
        } catch (Exception e) {
            PnLog.e(TAG, "isHmsCoreServicesAvailable error: " + e.getMessage());
            e.printStackTrace();
        }
        return isAvailable;
    }

    private boolean isGooglePlayServicesAvailable() {
        // No exception is caught here, so any failure in the availability call reaches the caller.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PnApplication.mPnApplication);
        boolean success = (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS);
        PnLog.d(TAG, "isGooglePlayServicesAvailable resultCode = " + resultCode + " success = " + success);
        return success;
    }

    private static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked with the Class object as receiver, which reflection ignores
            // for a static method. A missing class or method, or a null brand, all end in the
            // catch and return false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            String osBrandStr = osBrand.toString();
            PnLog.d(TAG, "osBrandStr = " + osBrandStr);
            return HARMONY_OS.equalsIgnoreCase(osBrandStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
