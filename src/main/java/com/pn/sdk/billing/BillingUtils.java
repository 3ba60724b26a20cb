/*
 * Translates a Google Play Billing response code into a Chinese explanation and writes it,
 * together with the raw code, as one warning log line. It keeps no state; callers pass the code
 * from a billing result and get nothing back.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;

public class BillingUtils {
	
    private static final String TAG = "AlraLor BillingUtils";

    /**
     * Every code, including OK and USER_CANCELED, is logged at warning level; the switch only
     * chooses the text.
     */
    public static void OutputBillingResponseCodeLog(int responseCode) {
        // Starts empty so that a code with no case below still produces a log line carrying just
        // the number.
        String msg = "";
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                msg = "Play Store服务没有连接，检查账号配置，请稍后再试。";
                break;
            case BillingClient.BillingResponseCode.OK:
                msg = "成功。";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                msg = "用户取消。";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                msg = "网络连接已关闭。";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                msg = "请求的类型不支持结算API版本。";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                msg = "无法购买请求的产品。确保产品在用户所在国家、地区可用。如果您最近更改了国家、地区可用性并且仍然收到此错误，则可能是因为传播延迟。";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                msg = "请检查传入的SkuDetail是否正确，是否正确签名，是否正确设置，是否缺少权限。";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                msg = "API操作期间发生致命错误，这是Google Play内部错误，可能是暂时性的，请稍后再试。";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                msg = "存在已经购买的商品，需要消费掉。如果仍有问题，可以尝试清除Goole play缓存。";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                msg = "由于物品未拥有而无法消费。";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                msg = "Google play 超时，请稍后再试。";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                msg = "当前设备上的Play商店不支持请求的功能。";
                break;
            default:
                break;
        }
        // Example: ITEM_NOT_OWNED produces the prefix, the not-owned message, then " code:" and
        // its numeric value; an unrecognised code gives the prefix followed directly by " code:"
        // and the number.
        PnLog.w(TAG, "Billing任务执行结果>> " + msg + " code:" + responseCode);
    }
}
