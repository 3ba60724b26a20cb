/*
 * Starts an Alipay payment for an order string and reports its outcome back to the product's
 * listener and to the SDK's payment-end broadcast. aliPay runs the blocking Alipay PayTask on a
 * new worker thread, then switches to the activity's UI thread to read the result status. On
 * success it also parses the order amount out of the URL-decoded order string with
 * getAmountOrderInfo and records the payment through DataHelper.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.api.Api;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.CometUtility;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHelper {


    private static final String TAG = "AlraLor AliPayHelper";
    /**
     * 支付宝支付
     */
    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product){
        PnLog.d(TAG, "\u963f\u91cc\u652f\u4ed8");
        // The decoded copy is used only to look up the amount; payV2 below is given the raw
        // orderInfo unchanged.
        final String decodeOrderInfo=CometUtility.urldecode(orderInfo);
        PnLog.i_permission(TAG, "\u963f\u91cc\u652f\u4ed8>> decodeOrderInfo: "+decodeOrderInfo);
        PnLog.i_permission(TAG, "\u963f\u91cc\u652f\u4ed8>> orderInfo: "+orderInfo);

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PnLog.d(TAG, "\u963f\u91cc\u652f\u4ed8>> \u5f00\u59cb\u6267\u884c\u963f\u91cc\u652f\u4ed8");
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment flow ends, which is why it runs on the worker
                // thread started at the end of aliPay.
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                PnLog.d(TAG, "\u963f\u91cc\u652f\u4ed8>> payV2 result: "+result.toString());
                // Result handling is moved back to the UI thread, so listener callbacks and
                // broadcasts run on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AliPayResult payResult = new AliPayResult(result);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                            PnLog.v(TAG, "\u963f\u91cc\u652f\u4ed8>> \u652f\u4ed8\u6210\u529f\uff01\u7ed3\u679c: "+payResult);
                            // With a null product only logging happens: no analytics, no broadcast
                            // and no listener call.
                            if (product != null) {
                                // If the decoded info holds no readable amount this is "", and the
                                // payment is then recorded with an amount of 0f.
                                String amount = getAmountOrderInfo(decodeOrderInfo);

                                DataHelper.paymentSuccess(activity,product.mProductID, TextUtils.isEmpty(amount) ? 0f : Float.valueOf(amount), product.mOrderId,"cn","alipay");
                                PnLog.i(TAG, "\u652f\u4ed8\u5b9d\u652f\u4ed8\u6210\u529f\uff0c\u53d1\u9001\u5e7f\u64ad");

                                // On success the order id is passed as the last argument; the
                                // failure path passes "" in that position instead.
                                Api.getInstance().sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, product.mOrderId);
                                product.mAliListener.onPaymentSuccess();
                            }
                        } else {
                            // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                            PnLog.e(TAG, "\u963f\u91cc\u652f\u4ed8>> \u652f\u4ed8\u5931\u8d25\uff01"+payResult);
                            // Every status other than 9000 lands here, including an empty one. The
                            // listener is called before the broadcast, the reverse of the success
                            // order.
                            if (product != null) {
                                product.mAliListener.onCancel();

                                PnLog.e(TAG, "\u652f\u4ed8\u5b9d\u652f\u4ed8\u5931\u8d25\uff0c\u53d1\u9001\u5e7f\u64ad");
                                Api.getInstance().sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, "");
                            }
                        }
                    }
                });
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        PnLog.d(TAG, "\u963f\u91cc\u652f\u4ed8>> \u6267\u884c\u4efb\u52a1");
        // aliPay returns right after starting the thread; the caller learns the outcome only
        // through the product's listener.
        payThread.start();
    }

    /**
     * 获取订单金额
     */
    private static String getAmountOrderInfo(String orderInfo) {
        // Takes the order string as ampersand-separated key=value pairs, where biz_content holds a
        // JSON object with a total_amount field, and returns that field as text or "" when it
        // cannot be found.
        PnLog.v(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d");
        if (TextUtils.isEmpty(orderInfo)) {
            PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> "+"orderInfo is empty!");
            return "";
        }
        // Both markers must appear somewhere in the string, or no parsing is tried and "" is
        // returned.
        if (orderInfo.contains("total_amount") && orderInfo.contains("biz_content")) {
            String[] infos = orderInfo.split("&");
            if (infos == null) {
                PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> "+"infos is null!");
                return "";
            }
            for (int i = 0; i < infos.length; i++) {
                PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> infos["+i+"]"+infos[i]);
                // Only the first segment containing biz_content is examined; the method returns
                // from it whether or not parsing succeeds.
                if(infos[i].contains("biz_content")){
                    String orderAmount = "";
                    try {
                        // Keeps the text between the first and second "=". For example, for
                        // biz_content={"total_amount":"0.01"} the value parsed is
                        // {"total_amount":"0.01"}, and this returns "0.01".
                        String biz_content = infos[i].split("=")[1];
                        PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> biz_content: "+biz_content);
                        JSONObject bizContent=new JSONObject(biz_content);
                        String total_amount = bizContent.getString("total_amount");
                        PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> total_amount: "+total_amount);
                        orderAmount = total_amount;
                    } catch (JSONException e) {
                        PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> "+"get total_amount error");
                        e.printStackTrace();
                    }
                    // If the JSON cannot be parsed or lacks total_amount, orderAmount is still ""
                    // here.
                    return orderAmount;
                }
            }
            PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> "+"end");
        }else{
            PnLog.d(TAG, "\u83b7\u53d6\u8ba2\u5355\u91d1\u989d>> "+"\u8ba2\u5355\u4fe1\u606f \u4e0d\u5305\u542b\u91d1\u989d");
        }
        // Reached when the markers are missing or no segment contains biz_content.
        return "";
    }
}
