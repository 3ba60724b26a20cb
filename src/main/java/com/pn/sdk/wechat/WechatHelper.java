/*
 * Connects the SDK to the WeChat OpenSDK for login and payment. regToWx must run first: it creates
 * the static IWXAPI from the configured wx_appid and registers it, and every other entry point
 * returns early or reports false while that handle is null. requestWxLogin and sendPayReq store
 * the caller's listener in a public static field before sending the request, so a later call
 * replaces the listener of an earlier one. sendPayReq builds a PayReq from the server's JSON and
 * attaches the product, order and amount as extData.
 */
package com.pn.sdk.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {

    private static final String TAG = "AlraLor WechatHelper";
    public static final String TYPE_LOGIN = "login";

    /**
     * Set only by regToWx, and it stays null if createWXAPI throws.
     */
    private static IWXAPI api;


    /**
     * Each of these holds only the latest request's listener; every new request overwrites it.
     */
    public static ILoginListener wechatLoginListener;
    public static IWechatPaymentListener mWechatPayResultListener;


    public static String getAppId() {
        String appId = PnConfigParameterUtil.getConfig("wx_appid");
        // An unset key yields "", which regToWx still passes to createWXAPI and registerApp.
        if (TextUtils.isEmpty(appId)) {
            PnLog.d(TAG, "未配置微信");
            return "";
        }
        PnLog.i_permission(TAG, "wx_appid:" + appId);
        return appId;
    }

    /***
     * 初始化微信
     */
    public static void regToWx(Context context) {
        String appId = getAppId();
        try {
            PnLog.d(TAG, "注册到微信>> registerApp appId: " + appId);
            // The false argument turns off app signature checking in the OpenSDK.
            api = WXAPIFactory.createWXAPI(context, appId, false);
            api.registerApp(appId);
        } catch (Throwable e) {
            PnLog.e(TAG, "注册到微信>> 发生错误: ");
            e.printStackTrace();
        }
    }

    /**
     * 请求微信登录
     */
    public static void requestWxLogin(String type, ILoginListener ListenerWXLogin) {
        if (api == null) {
            PnLog.e(TAG, "请求微信登录>> api is null , return!");
            return;
        }
        try {
            if (!api.isWXAppInstalled()) {
                PnLog.e(TAG, "微信未安装, return!");
                PnMessage.showMessage("微信未安装!");
                return;
            }
            // The listener is stored only after the install check passes, so when the client is
            // absent the previous listener stays in place and the caller sees only a toast.
            wechatLoginListener = ListenerWXLogin;
            PnLog.d(TAG, "请求微信登录>> 实例化 SendAuth.Req");
            /*微信登录逻辑*/
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The type string, such as TYPE_LOGIN, is sent as state and comes back in the auth
            // response, so the response can be matched to this request.
            req.state = type;
            PnLog.d(TAG, "请求微信登录>> 请求结果: " + api.sendReq(req));
        } catch (Throwable e) {
            PnLog.e(TAG, "请求微信登录>> 发生错误：");
            e.printStackTrace();
        }
    }

    /**
     * 获取微信支付参数 拉去支付 wechatPay
     */
    public static void sendPayReq(String wechatpayResult, PnProduct paymentInfo) {
        if (api == null) {
            PnLog.e(TAG, "发起微信支付>> api is null , return!");
            return;
        }
        // Stored before the install check so that onInstalled(false) can reach the caller;
        // paymentInfo must be non-null, because this line sits outside the try.
        mWechatPayResultListener = paymentInfo.mWeixinListener;
        try {
            if (!api.isWXAppInstalled()) {
                if (mWechatPayResultListener != null) {
                    mWechatPayResultListener.onInstalled(false);
                }
                PnLog.d(TAG, "发起微信支付>> 微信未安装,return!");
                return;
            }
            PayReq request = new PayReq();
            try {
                JSONObject json = new JSONObject(wechatpayResult);
                // Each field is copied only when present, so missing fields stay null; only
                // packageValue gets a fallback value.
                if (json.has("appid")) {
                    request.appId = json.getString("appid");
                }
                if (json.has("partnerid")) {
                    request.partnerId = json.getString("partnerid");
                }
                if (json.has("prepayid")) {
                    request.prepayId = json.getString("prepayid");
                }
                if (json.has("package")) {
                    request.packageValue = json.getString("package");
                } else {
                    request.packageValue = "Sign=WXPay";
                }
                if (json.has("noncestr")) {
                    request.nonceStr = json.getString("noncestr");
                }
                if (json.has("timestamp")) {
                    request.timeStamp = json.getString("timestamp");
                }
                if (json.has("sign")) {
                    request.sign = json.getString("sign");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject extData = new JSONObject();
            try {
                extData.put("productid", paymentInfo.mProductID);
                extData.put("orderid", paymentInfo.mOrderId);
                extData.put("amount", paymentInfo.mAmount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // extData carries the product ID, order ID and amount as one JSON string under the
            // keys productid, orderid and amount.
            request.extData = extData.toString();

            api.sendReq(request);
            PnLog.d(TAG, "发起微信支付>> 发出请求，extData: " + request.extData);
        } catch (Throwable e) {
            PnLog.e(TAG, "发起微信支付>> 发生错误：");
            e.printStackTrace();
        }
    }

    /**
     * 判断 微信客户端是否安装
     *
     * @return 是否安装微信客户端
     */
    public static boolean isWXAppInstalled() {
        // Reports false before regToWx has run, even when the WeChat client is installed.
        if (api == null) {
            PnLog.e(TAG, "wechat api is null ,return false");
            return false;
        }
        return api.isWXAppInstalled();
    }

}
