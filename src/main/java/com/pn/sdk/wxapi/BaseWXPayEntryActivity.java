/*
 * Receives WeChat payment callbacks and acts only on responses of the pay-by-WeChat type. On
 * success (code 0) it reads productid, orderid and amount from the response's extData JSON,
 * records the payment through DataHelper, tells the static WechatHelper.mWechatPayResultListener
 * and sends a broadcast. Codes -1 and -2 call onError or onCancel on that listener and broadcast
 * too. After any pay response the listener is cleared and the activity closes. The broadcast
 * helper parses extData again on its own rather than reusing values from onResp.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付回调相应module的基类
 */
public class BaseWXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{

	final String TAG = "AlraLor BaseWXPayEntryActivity";
	/**
	 * Set in onCreate; onNewIntent depends on that having run first.
	 */
	private IWXAPI api;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        PnLog.d( TAG, "onCreate");
    	
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	PnLog.d( TAG, "onCreate");
    	// Stores the newest intent so a later getIntent returns it.
    	setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
    	PnLog.d( TAG, "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {

        PnLog.d( TAG, "**--onResp()--**");


        // Only pay responses are handled; other response types are only logged and do not close
        // the activity.
        if( resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ) {   //ConstantsAPI.COMMAND_PAY_BY_WX = 5

        	int errCode = resp.errCode;

            PnLog.d( TAG, "BaseWXPayEntryActivity>> onResp()>>  onPayFinish,errCode=" + errCode);

            if (errCode == 0) {
            	PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功");
                // Declared outside the PayResp check so the listener always gets a value, which
                // stays "" when the response is not a PayResp or lacks productid.
                String productId = "";
            	if (resp instanceof PayResp) {
                    PnLog.d( TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 start");

                    String extData = ((PayResp) resp).extData;
                    String orderId = "";
                    // Stays 0 if extData has no amount key. The amount is read with getInt, so it
                    // is an integer value stored in a float.
                    float amount = 0;

                    try {
                        JSONObject extDataJson = new JSONObject(extData);
                        PnLog.d( TAG, "wechat pay result: " + extDataJson.toString() );

                        if( extDataJson.has("productid") ) {
                            productId = extDataJson.getString("productid");
                        }

                        if( extDataJson.has("orderid") ) {
                            orderId = extDataJson.getString("orderid");
                        }

                        if( extDataJson.has("amount") ) {
                            amount = extDataJson.getInt("amount");
                            // An explicit amount of 0 is reported as 0.01, for example
                            // {"amount":0} gives 0.01. A missing key skips this check and leaves
                            // 0.
                            if( amount == 0 ) {
                                PnLog.d( TAG, "reset amount = 0.01" );
                                amount = (float) 0.01;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //统计支付成功
                    DataHelper.paymentSuccess(this, productId, amount, orderId, "cn", "wechat" );

                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  productId: " + productId +
                            " orderId:" + orderId + " amount:" + amount);

                    PnLog.d( TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 end");
                }

                if(WechatHelper.mWechatPayResultListener != null){
                    WechatHelper.mWechatPayResultListener.onPaymentSuccess(productId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付成功" + errCode);
                }

                // The broadcast is sent after the listener is notified, so listeners see the
                // result first.
                onPayBrodcast(resp);

            } else if(errCode == -1) {
            	PnLog.e( TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付失败，可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
            	if(WechatHelper.mWechatPayResultListener != null){
                    PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付失败" + errCode);
            		WechatHelper.mWechatPayResultListener.onError();
            	}
                onPayBrodcast(resp);
            } else if(errCode == -2){
            	PnLog.e( TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付取消，无需处理。发生场景：用户不支付了，点击取消，返回APP。");
            	if(WechatHelper.mWechatPayResultListener != null){
            		WechatHelper.mWechatPayResultListener.onCancel();
                    PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付取消" + errCode);
            	}
                onPayBrodcast(resp);
            }

            // Cleared after any pay response, including codes other than 0, -1 and -2, which
            // notify nobody. Each registered listener therefore gets at most one result.
            WechatHelper.mWechatPayResultListener = null;
            finish();
        }
	}

	/**
	 * 微信支付结束后，发送支付结果广播
	 */
	private void onPayBrodcast(BaseResp resp){
		// Re-parses extData here; productId and orderId stay "" if the response is not a PayResp
		// or the JSON cannot be parsed.
		PnLog.d( TAG, "微信支付结束，发送广播" );
		String orderId = "";
        String productId = "";
		if (resp instanceof PayResp) {
			PayResp payResp = (PayResp) resp;
			String transactionId = payResp.transaction;
			String exData = payResp.extData;
			JSONObject exDataJson;
			try {
				exDataJson = new JSONObject(exData);
				PnLog.d( TAG, "wechat pay result: " + exDataJson.toString() );
				if( exDataJson.has("productid") ) {
                    productId = exDataJson.getString("productid");
				}
				if( exDataJson.has("orderid") ) {
					orderId = exDataJson.getString("orderid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		PnLog.d( TAG, "解析完成，发送广播" );
		// On success the order id is passed as both the third and fourth arguments; on any other
		// code the fourth argument is "".
		if( resp.errCode == 0 ) {
			Api.getInstance().sendPaymentEndBroadcast(productId, "", orderId, orderId);
		}
		else{
			Api.getInstance().sendPaymentEndBroadcast(productId,  "", orderId, "");
		}
	}

}
