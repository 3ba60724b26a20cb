/*
 * Receives WeChat SDK login callbacks: each new or repeated intent goes to an IWXAPI, which calls
 * back onReq or onResp on this activity. onResp turns the response code into a user-facing
 * message. If there is a message, the activity shows it, reports failure to the static
 * WechatHelper.wechatLoginListener and closes. Otherwise a send-auth response whose state is
 * "login" passes its code to that listener before closing. The listener is shared through
 * WechatHelper, and the api field must be set by onCreate before onNewIntent can use it.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调相应module的基类
 */
public class BaseWXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	final String TAG = "AlraLor BaseWXEntryActivity";
    /**
     * Static, so every instance shares it and each onCreate replaces it with a new api for the
     * current activity.
     */
    private static IWXAPI api;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PnLog.d(TAG, "onCreate");
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);

        // If handleIntent throws, the listener still receives a failure with empty strings and the
        // activity closes instead of staying open with no result.
        try {
            Intent intent = getIntent();

            api.handleIntent(intent, this);
        } catch (Exception e) {
            //处理闪退问题
            PnLog.e(TAG, "onCreate>> 捕获异常： " + e.toString());
            e.printStackTrace();
            if (WechatHelper.wechatLoginListener != null) {
                WechatHelper.wechatLoginListener.onLoginResult(false, "", "", "", "");
            }
            finish();
        }
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PnLog.d(TAG, "onNewIntent");
		// Stores the newest intent so a later getIntent returns it rather than the one that
		// started the activity.
		this.setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		PnLog.d(TAG, "**--onReq()--**");
	}

	@Override
	public void onResp(BaseResp resp) {

		PnLog.d(TAG, "**--onResp()--**");

        // An empty message marks success; only a non-empty message selects the failure branch
        // below.
        String errMsg = "";
 
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                errMsg = "微信不支持";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                errMsg = "拒绝微信登录";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                errMsg = "取消微信登录";
                break;
            default:
                // The default case covers ERR_OK and any unlisted code, so, for example, a code of
                // -3 becomes 微信登录失败(-3) while ERR_OK leaves the message empty.
                if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                    errMsg = "微信登录失败(" + resp.errCode + ")";
                }
                break;
        }

        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + errMsg + ", type=" + resp.getType());

        if (!TextUtils.isEmpty(errMsg)) {

        	PnMessage.showMessage(errMsg);

            if (WechatHelper.wechatLoginListener != null) {
                PnLog.d(TAG, "WechatHelper.wechatLoginListener onLoginResult");
                WechatHelper.wechatLoginListener.onLoginResult(false, "", "", "", "");
            }

            finish();

        }
        else
        {
        	PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + errMsg + ", type=" + resp.getType());
            // Only send-auth responses carry a login code; any other successful type just closes
            // the activity.
            if ( resp.getType() == ConstantsAPI.COMMAND_SENDAUTH ) {
            	 //ConstantsAPI.COMMAND_SENDAUTH = 1
            	 //ResultCode.errCode == -5 微信不支持
            	 //ResultCode.errCode == -4 拒绝微信登录
            	 //ResultCode.errCode == -2 取消微信登录
            	 PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  通过code获取access_token --start--");
                 // This cast relies on the type check above.
                 SendAuth.Resp re = ((SendAuth.Resp) resp);
            	 //code 用户换取access_token
            	 String code = re.code;

                 PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + errMsg + ", type=" + resp.getType() + " code: " + code);

                // The code is forwarded only when state equals "login"; any other or empty state
                // drops it silently, and the activity still finishes.
                if( !TextUtils.isEmpty(re.state) && re.state.equals("login") ) {

                    PnLog.d(TAG, "BaseWXEntryActivity callback，requestLogin...");
                    if (WechatHelper.wechatLoginListener != null) {
                        PnLog.d(TAG, "WechatHelper.wechatLoginListener onLoginResult");
                        WechatHelper.wechatLoginListener.onLoginResult( true, code, "", "", "");
                    }
                }
			}

            PnLog.d(TAG, "BaseWXEntryActivity finish()");
            // Every success path closes the activity, whether or not the listener was called.
            finish();
        }


	}



}
