/*
 * Bridges the bundled H5 pages to native Android code. A page calls Method with a JSON string that
 * names a method and may carry a promiseId. A switch sends the call to a login, payment, storage,
 * navigation, notification or utility handler, and the answer returns by evaluating
 * AlraLor.resolvePromise in the same WebView. Google and Huawei billing answer asynchronously, so
 * their paths keep the caller in mBillingPromiseId, which the shared IBillingUpdatesListener later
 * resolves. A purchase runs as pay, optionally getPendingTransaction, then finishTransaction,
 * which acknowledges, consumes and then swaps in a new BillingManager.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: AlraLor JS-IOC 接口
 * 该类是提供给 Javascript 端调用，用于 js 和原生通信
 */
public class JsApi {

	/**
	 * Asset folder for the bundled pages: openPage appends the page name plus ".html", and
	 * homePgae and WaitThread load main.html and wait.html from here.
	 */
	public static final String HTML_BASE_PATH = "file:///android_asset/alralor/ui/assets/html/pages/";
	public static final String ALRALOR_NATIVE = "AlraLorNative";

	private static final String TAG = "AlraLor JsApi";

	/**
	 * Every constructor sets both fields, but singleFragmentManager can still be null, so
	 * closeWait, close and the two thread classes check it before use.
	 */
	private final SingleFragmentManager singleFragmentManager;
	private final PnWebView mWebView;
	/**
	 * mActivity and mBaseFragment stay null under the (PnWebView, SingleFragmentManager)
	 * constructor, so handlers that need an Activity or fragment, such as login,
	 * getPendingTransaction or homepage, rely on one of the other constructors.
	 */
	private Activity mActivity;
	private BaseFragment mBaseFragment;
	/**
	 * Created only by the three-argument constructor with initBilling true, and replaced after
	 * each consumption; every Google billing path returns or logs when it is null.
	 */
	private BillingManager mBillingManager;

	/**
	 * Promise id of the latest Google billing request or pending-transaction query; the listener
	 * callbacks resolve this field, so a request made before the previous one answers takes over
	 * its callbacks.
	 */
	private String mBillingPromiseId;

	// 释放 WebView
	private Runnable destroyWebView = new Runnable() {
		@Override
		public void run() {
			if (mWebView != null) {
				mWebView.setVisibility(View.GONE);
				mWebView.clearHistory();
				mWebView.clearCache(true);
				mWebView.loadUrl("about:blank");
				mWebView.freeMemory();
				mWebView.pauseTimers();
				mWebView.destroy();
			}
		}
	};

	/**
	 * Lightweight constructor that attaches no Activity, fragment or billing manager.
	 */
	public JsApi(PnWebView webView, SingleFragmentManager singleFragmentManager) {
		this.mWebView = webView;
		this.singleFragmentManager = singleFragmentManager;
	}

	/**
	 * Takes the WebView and fragment manager from the fragment, so baseFragment must be non-null;
	 * billing is not set up here.
	 */
	public JsApi(Activity context, BaseFragment baseFragment) {
		mActivity = context;
		mBaseFragment = baseFragment;
		mWebView = baseFragment.getPnWebview();
		singleFragmentManager = baseFragment.getSingleFragmentManager();
	}

	/**
	 * With initBilling true, builds a BillingManager whose listener resolves mBillingPromiseId;
	 * NoClassDefFoundError is caught so a build without the billing library still gets a working
	 * bridge, with mBillingManager left null.
	 */
	public JsApi(Activity context, BaseFragment baseFragment, boolean initBilling) {
		this(context, baseFragment);
		if (initBilling) {
			try {
				mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
			} catch (NoClassDefFoundError err) {
				PnLog.e(TAG, "BillingManager初始化错误：");
				err.printStackTrace();
			}
		}
	}

	/**
	 * JS 调用接口
	 *
	 * @param params json param
	 */
	@JavascriptInterface
	public void Method(String params) {
		PnLog.d(TAG, "———>> " + params + "  " + this);
		// As a JavascriptInterface method, Method is invoked off the UI thread, which is why
		// WebView and fragment work below is posted through JsUtils.executeMain. A payload looks
		// like {"method":"get","promiseId":"7","key":"a"}, and promiseId stays empty when absent.
		String promiseId = "";
		String method = "";
		JSONObject paramsJson = null;
		// A missing "method" key throws here after paramsJson is already set, leaving method
		// empty, so the empty-name check below rejects the call rather than the null check.
		try {
			paramsJson = new JSONObject(params);
			method = paramsJson.getString("method");
			if (paramsJson.has("promiseId")) {
				promiseId = paramsJson.getString("promiseId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only malformed JSON reaches this branch; nothing is sent back, so the caller's promise
		// is left unresolved.
		if (paramsJson == null) {
			PnLog.e(TAG, "调SDK接口时，参数JSONObject化失败");
			return;
		}

		if (method.isEmpty()){
			PnLog.e(TAG, "调SDK接口时，获得接口名称失败");
			return;
		}

		switch (method) {
			case "params":
				// H5 页面初始化
				PnLog.d(TAG, "-----------获取参数-----------");
				// Answers with the app and device parameters from params(), which include any
				// values saved earlier through save with persistence false.
				callJs(promiseId, params(), "");
				PnLog.d(TAG, "-----------获取参数 结束-----------");
				break;
			case "exit":
				// 关闭
				PnUtils.exit();
				break;
			case "login":
				// 登录
				long loginNow = System.currentTimeMillis() / 1000;
				// Login is throttled on the shared PnUtils.lastClick, counted in whole seconds:
				// with lastClick 100 and now 102 the gap 2 is under 3, so the call returns without
				// resolving the promise; at 103 it proceeds and stores 103.
				if (loginNow - PnUtils.lastClick < 3) {
					PnLog.d(TAG, "发起登录间隔小于3秒，return");
					return;
				}

				PnUtils.lastClick = loginNow;

				// provider and extra are optional in practice: a missing key is caught and leaves
				// an empty string.
				String loginProvider = "";
				try {
					loginProvider = paramsJson.getString("provider");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String loginExtra = "";
				try {
					loginExtra = paramsJson.getString("extra");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				PnLog.d(TAG, "登录类型：" + loginProvider + " extra: " + loginExtra);
				// Registers the current Activity before sign-in so the callback below can close it
				// with PnUtils.finshSignActivity.
				PnUtils.addSignActivity(mActivity);
				final String finalProvider = loginProvider;
				final String finalExtra = loginExtra;
				final String finalPromiseId1 = promiseId;
				Api.getInstance().signIn(mActivity, loginProvider, loginExtra, new ILoginListener() {

					@Override
					public void onLoginResult(boolean success, String openid, String idToken, String email, String msg) {
						// On success the provider is saved under loginType, and idtoken and email
						// are only added to the answer when non-empty.
						if (success) {
							PnLog.i(TAG, "登录成功！");
							// 登录成功后，将登录类型保存下来(持久化存储)
							PnSP.put("loginType", finalProvider);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("openid", openid);
								if (!TextUtils.isEmpty(idToken)) {
									jsonObject.put("idtoken", idToken);
								}
								if (!TextUtils.isEmpty(email)) {
									jsonObject.put("email", email);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// For these providers the openid goes to Api.requestLogin instead of
							// resolving the promise here, and the sign Activity is closed first
							// unless extra is "bind"; any other provider resolves at once with
							// openid, idtoken and email.
							if (TextUtils.equals(finalProvider, "wechat")
									|| TextUtils.equals(finalProvider, "atauth")
									|| TextUtils.equals(finalProvider, "ntauth")
									|| TextUtils.equals(finalProvider, "taptap")
									|| TextUtils.equals(finalProvider, "qq")) {
								// 授权成功后，由原生向服务器发起登录
								PnLog.d(TAG, "登录方式：" + finalProvider + "授权成功");
								if (!finalExtra.equals("bind")) {
									PnLog.d(TAG, "!finalExtra.equals(bind)");
									PnUtils.finshSignActivity();
								}
								Api.getInstance().requestLogin(mActivity, finalProvider, openid, finalExtra);
							} else {
								callJs(finalPromiseId1, jsonObject, "");
							}

						} else {
							PnLog.w(TAG, "登录失败！");
							// Both branches resolve with no result and no error, so JavaScript
							// sees a failed login only as a missing result.
							if (TextUtils.equals(finalProvider, "wechat")
									|| TextUtils.equals(finalProvider, "atauth")
									|| TextUtils.equals(finalProvider, "ntauth")
									|| TextUtils.equals(finalProvider, "taptap")
									|| TextUtils.equals(finalProvider, "qq")) {
								PnLog.w(TAG, "登录方式：" + finalProvider + "授权失败");
								callJsForStr(finalPromiseId1, null, null);
							} else {
								callJsForStr(finalPromiseId1, null, null);
							}
						}
						// 显示登录 API 返回的提示信息
						if (!TextUtils.isEmpty(msg)) {
							// The message check runs after either branch, so a server message is
							// shown on success as well as on failure.
							PnLog.w(TAG, "登录失败 msg: " + msg);
							PnMessage.showMessage(msg);
						}
					}
				});
				break;
			case "homepage":
				// 返回主页
				homePgae();
				break;
			case "close":
				// 关闭页面
				close();
				break;
			case "wait":
				// 显示等待框或关闭
				try {
					String msg = paramsJson.getString("msg");
					int seconds = paramsJson.getInt("seconds");
					// seconds 0 closes the wait fragment, any other value shows wait.html with msg
					// and seconds; a missing msg or seconds throws, is caught, and nothing
					// happens.
					if (seconds == 0) {
						PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
						closeWait();
					} else {
						PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
						JsUtils.executeMain(new WaitThread(msg, seconds));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "pay":
				// API_PAY
				try {
					// productid and data are optional; data is a JSON string that pay() reads for
					// provider, orderid, info, price and mode.
					String productid = "";
					if (paramsJson.has("productid")) {
						productid = paramsJson.getString("productid");
					}
					String data = "";
					if (paramsJson.has("data")) {
						data = paramsJson.getString("data");
					}
					PnLog.d(TAG, "API_PAY,productid:" + productid + ", data: " + data);
					pay(mActivity, promiseId, productid, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "payWithProductID":
				// 按商品ID支付
				String payProductId = "";
				String payServerId = "";
				String payNonce = "";
				Map<String, String> payExtra = null;
				// The four fields are read in order, and the first missing one stops parsing;
				// AlraLor.payWithProductID still runs with the values read so far and a null extra
				// map.
				try {
					payProductId = paramsJson.getString("productid");
					payServerId = paramsJson.getString("srvid");
					payNonce = paramsJson.getString("nonce");
					String extra = paramsJson.getString("extra");
					// extra must itself be a JSON object string, and jsonToMap flattens its values
					// to strings.
					payExtra = jsonToMap(new JSONObject(extra));
				} catch (JSONException e) {
					PnLog.e(TAG, "解析payWithProductID参数异常: ");
					e.printStackTrace();
				}
				AlraLor.payWithProductID(mActivity, payProductId, payServerId, payNonce, payExtra);
				break;
			case "logout":
				// 注销
				AlraLor.signOut(mActivity);
				break;
			case "event":
				// 事件
				try {
					String event = paramsJson.getString("event");
					DataHelper.evtTrack(mActivity, event, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "showAd":
				// 显示广告
				try {
					if (paramsJson.has("extra")) {
						String extra = paramsJson.getString("extra");
						JSONObject jsonObject = new JSONObject(extra);
						// Only a debug key in the extra JSON is forwarded; the inner break skips
						// the fallback call, so showAdWithExtra runs once, either with that map or
						// with null.
						if (jsonObject.has("debug")) {
							Map map = new HashMap();
							map.put("debug", jsonObject.get("debug"));
							AlraLor.showAdWithExtra(mActivity, map);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AlraLor.showAdWithExtra(mActivity, null);
				break;
			case "save":
				// 保存、删除键值对 { key , value , persistence }
				try {
					String key = paramsJson.getString("key");
					Object objValue = null;
					// isNull is also true when value is absent, so leaving it out behaves like an
					// explicit null and removes the key from the cache.
					if (paramsJson.isNull("value")) {
						PnLog.d(TAG, "object.isNull(value) == true, set value to null");
					} else {
						objValue = paramsJson.get("value");
					}
					String value = null;
					if (objValue != null) {
						value = objValue.toString();
					}
					// persistence is required and must be a JSON boolean; a missing key throws
					// JSONException and nothing is stored.
					boolean persistence = (boolean) paramsJson.get("persistence");
					PnLog.d(TAG, (persistence ? "持久化存储" : value != null ? "缓存中存储" : "缓存中移除") + key);
					// Non-persistent values are kept as strings in PnApplication.tempCache, where
					// params() picks them up; persistent ones go to PnSP with their JSON type
					// kept, so true stays a Boolean.
					if (!persistence) {
						if (value != null) {
							PnApplication.tempCache.put(key, value);
						} else {
							PnApplication.tempCache.remove(key);
						}
					} else {
						PnSP.put(key, objValue);
					}

					// The privateEXITFlag key also sets the main Activity's exit flag, but only
					// when the value is a JSON boolean and the host is PnMainActivity.
					if (TextUtils.equals(key, "privateEXITFlag")) {
						if (mActivity instanceof PnMainActivity) {
							if (objValue instanceof Boolean) {
								PnLog.w(TAG, "设置退出标记: " + objValue);
								((PnMainActivity) mActivity).setPrivateExitFlag((boolean) objValue);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "get":
				// 获取数据 { key , value , persistence }
				try {
					String key = paramsJson.getString("key");
					Object defaultValue = paramsJson.isNull("defaultvalue") ? null : paramsJson.get("defaultvalue");
					boolean persistence = false;
					if (paramsJson.has("persistence")) {
						// persistence is optional for reads and defaults to the in-memory cache.
						persistence = (boolean) paramsJson.get("persistence");
					}
					PnLog.d(TAG, (persistence ? "SP中读取" : "缓存中读取") + key + ":");
					// Cache reads ignore defaultvalue, and a missing key gives null, which
					// callJsForStr sends as an absent result. PnSP reads use defaultvalue and are
					// stringified, so a null there becomes the text "null", which callJsForStr
					// also drops.
					callJsForStr(promiseId,
							!persistence ? PnApplication.tempCache.get(key) : String.valueOf(PnSP.getUniversal(key, defaultValue))
							, "");
				} catch (JSONException e) {
					callJs(promiseId, null, "获取参数异常");
					e.printStackTrace();
				}
				break;
			case "open":
				// 打开网页
				try {
					// url and target are both required; open() decides what each target code does.
					String url = paramsJson.getString("url");
					String target = paramsJson.getString("target");
					open(url, target);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "openPage":
				// JS页面跳转
				try {
					// params is required but may be empty; a non-empty value must be a JSON
					// object, which becomes a string map that openPage only logs.
					String file = paramsJson.getString("file");
					String target = paramsJson.getString("target");
					String pageParams = paramsJson.getString("params");
					Map map = null;
					if (!TextUtils.isEmpty(pageParams)) {
						JSONObject jsonObject = new JSONObject(pageParams);
						map = jsonToMap(jsonObject);
					}
					openPage(file, target, map);
				} catch (JSONException e) {
					PnLog.e(TAG, "openPage json error: ");
					e.printStackTrace();
				}
				break;
			// The plural form resolves with an array of every paid pending purchase, the singular
			// form with the first such purchase or with no result.
			case "getPendingTransactions":
				// 获取未确认订单（数组）
				getPendingTransaction(promiseId, false);
				break;
			case "getPendingTransaction":
				// 获取未确认订单（单条）
				getPendingTransaction(promiseId, true);
				break;
			case "finishTransaction":
				// 调用JS设置的finishTransaction方法
				try {
					// Each field is optional and only logged when missing, but the purchase token
					// is what drives the acknowledge and consume calls.
					String productid = "";
					if (paramsJson.has("productid")) {
						productid = paramsJson.getString("productid");
					}
					String purchaseToken = "";
					if (paramsJson.has("purchasetoken")) {
						purchaseToken = paramsJson.getString("purchasetoken");
					} else {
						PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少purchasetoken！");
					}

					String transactionId = "";
					if (paramsJson.has("transactionid")) {
						transactionId = paramsJson.getString("transactionid");
					} else {
						PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少transactionid！");
					}
					String price = "";
					if (paramsJson.has("price")) {
						price = paramsJson.getString("price");
					} else {
						PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少price！");
					}
					String currency = "";
					if (paramsJson.has("currency")) {
						currency = paramsJson.getString("currency");
					} else {
						PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少currency！");
					}

					// The transaction is finished before the analytics report, so a missing or
					// non-numeric price (Float.parseFloat("") throws NumberFormatException) skips
					// only DataHelper.paymentSuccess; the store label is huawei on HarmonyOS and
					// google otherwise.
					finishTransaction(purchaseToken, transactionId);
					DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), transactionId, currency,
							HuaweiHelper.isHarmonyOS() ? "huawei" : "google");
				} catch (JSONException | NumberFormatException e) {
					PnLog.e(TAG, "API_FINISH_TRANSACTION has exception!");
					e.printStackTrace();
				}
				break;
			case "getProduct":
				// Get product information. For google and huawei
				// 调用JS设置的getProduct方法
				try {
					String productid = paramsJson.getString("productid");
					// An empty itemType makes getProduct query one-time products first and fall
					// back to subscriptions.
					getProduct("", promiseId, productid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "errorPage":
				// refer is only logged, and no promise is resolved for this method.
				String refer = "";
				try {
					if (paramsJson.has("refer")) {
						refer = paramsJson.getString("refer");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PnLog.d(TAG, "refer: " + refer);
				break;
			case "hideClose":
				// 隐藏关闭按钮： 参数true为隐藏关闭按钮，false为不隐藏
				try {
					// hidden is required, and true hides the fragment's close button; the call is
					// ignored when no fragment is attached.
					boolean hidden = paramsJson.getBoolean("hidden");
					PnLog.d(TAG, "API_HIDE_CLOSE: " + hidden);
					if (mBaseFragment != null) {
						mBaseFragment.setHiddenClose(hidden);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "pageData":
				// 获取页面数据
				String pageData = mWebView.getPageData();
				PnLog.d(TAG, "pageData: " + pageData);
				callJsForStr(promiseId, pageData, "");
				break;
			case "permission":
				// 申请权限，结果码回调给JS
				try {
					String action = paramsJson.getString("action");
					final String finalPromiseId = promiseId;
					String permission = paramsJson.getString("permission");
					PnLog.d(TAG, "API_PERMISSION，action: " + action + " permission: " + permission);

					// While the app is in the background a PERMIT request is not shown: the action
					// is parked on the fragment with setTempAction and the promise stays pending.
					// Other requests go to Api.permission, whose integer code returns as a string.
					if (PnApplication.isForground == false) {
						if (TextUtils.equals(action, "PERMIT")) {
							PnLog.w(TAG, "API_PERMISSION，stop permission,app not forground");
							mBaseFragment.setTempAction(action);
							return;
						}
					}

					Api.getInstance().permission(mActivity, action, permission, new Api.IRequestPermissionResult() {
						@Override
						public void onResponseResult(int code) {
							PnLog.d(TAG, "Api.getInstance().permission() , responseCode: " + code);
							callJsForStr(finalPromiseId, String.valueOf(code), "");
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "notify":
				// 发送广播通知
				try {
					// Each notice name is checked on its own, so an unknown notice only reaches
					// the final log line.
					String notice = "";
					if (paramsJson.has("notice")) {
						notice = paramsJson.getString("notice");
					}
					String data = "";
					// The agree flag from data, a JSON object string, is saved before
					// broadcasting, so receivers reading termsAgree see the new value.
					if (TextUtils.equals(notice, "AlraLorTermNotification")) {
						if (paramsJson.has("data")) {
							data = paramsJson.getString("data");
							JSONObject jsonObject = new JSONObject(data);
							if (jsonObject.has("agree")) {
								boolean agree = jsonObject.getBoolean("agree");
								PnSP.put("termsAgree", agree);
								PnLog.d(TAG, "条款是否同意: " + agree);
							}
						}
						Intent intent = new Intent("AlraLorTermNotification");
						PnApplication.mPnApplication.sendBroadcast(intent);
					}

					if (TextUtils.equals(notice, "AlraLorPassportNotification")) {
						PnLog.d(TAG, "广播通知: 通行证状态发生变化(AlraLorPassportNotification)");
						Intent intent = new Intent("AlraLorPassportNotification");
						PnApplication.mPnApplication.sendBroadcast(intent);
						// After the passport broadcast, a signed-in user is also reported through
						// DataHelper.didSignIn.
						if (Api.isSigned()) {
							DataHelper.didSignIn(PnApplication.mPnApplication);
						}
					}


					if (TextUtils.equals(notice, "AlraLorRequestPaymentNotification")) {
						PnLog.d(TAG, "广播通知: 发起充值(AlraLorRequestPaymentNotification)");
						String productid = "";
						// For this notice data is the product id itself, not JSON.
						if (paramsJson.has("data")) {
							productid = paramsJson.getString("data");
							PnLog.d(TAG, "充值项ID: " + productid);
						}
						Intent intent = new Intent("AlraLorRequestPaymentNotification");
						intent.putExtra("productid", productid);
						PnApplication.mPnApplication.sendBroadcast(intent);
					}

					if (TextUtils.equals(notice, "AlraLorPaymentNotification")) {
						// 充值结束通知，data为空时发送充值失败广播
						PnLog.d(TAG, "广播通知：充值结束(AlraLorPaymentNotification)");
						// Clears the shared click timestamp that the login throttle compares
						// against, so a login right after a payment is not blocked.
						PnUtils.lastClick = 0;
						String nonce = "";
						String orderid = "";
						String transaction = "";
						if (paramsJson.has("data")) {
							data = paramsJson.getString("data");
						}
						// Empty or missing data means failure and sends the failed broadcast;
						// otherwise data is a JSON object whose productid, nonce, orderid and
						// transactionid, each empty when absent, feed the end broadcast.
						if (TextUtils.isEmpty(data)) {
							PnLog.e(TAG, "充值失败，发送广播！");
							Api.getInstance().sendPaymentFailedBroadcast();
						} else {
							PnLog.d(TAG, "data: " + data);
							JSONObject jsonObject = new JSONObject(data);
							String productid = "";
							if (jsonObject.has("productid")) {
								productid = jsonObject.getString("productid");
							}
							if (jsonObject.has("nonce")) {
								nonce = jsonObject.getString("nonce");
							}
							if (jsonObject.has("orderid")) {
								orderid = jsonObject.getString("orderid");
							}
							if (jsonObject.has("transactionid")) {
								transaction = jsonObject.getString("transactionid");
							}
							Api.getInstance().sendPaymentEndBroadcast(productid, nonce, orderid, transaction);
						}
					} else {
						// This else pairs only with the payment check, so term, passport and
						// request-payment notices also reach this log line.
						PnLog.d(TAG, "notify: " + notice + " data: " + data);
					}
				} catch (JSONException e) {
					PnLog.e(TAG, "API_NOTIFY Has Excetion!");
					e.printStackTrace();
				}
				break;
			case "readFile":
				// 读取媒体文件
				String path = "";
				String ext = "";
				try {
					// A missing path or ext leaves an empty string that is still passed on; the
					// file content arrives asynchronously and is resolved through callJsForStr.
					path = paramsJson.getString("path");
					ext = paramsJson.getString("ext");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PnLog.d(TAG, "path: " + path + " ext: " + ext);
				final String finalPromiseId2 = promiseId;
				PnUtils.readAssetFileContent(mActivity, path, ext, new PnUtils.IReadFileContent() {
					@Override
					public void onReadFileContent(String data) {
						callJsForStr(finalPromiseId2, data, "");
					}
				});
				break;
			case "storereview":
				// 打开评论页面或跳转商店
				StoreReviewHelper.openStoreReview(mActivity);
				break;
			case "products":
				// 商品项: 解析本地化商品信息
				JSONArray jsonArray = null;
				// products must be JSON array text; anything else leaves jsonArray null, and both
				// parsers then return empty lists.
				if (paramsJson.has("products")) {
					try {
						String products = paramsJson.getString("products");
						if (PnUtils.isJSONArray(products)) {
							jsonArray = new JSONArray(products);
							PnLog.d(TAG, "jsonArray: " + jsonArray);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String locale = "";
				if (paramsJson.has("locale")) {
					try {
						locale = paramsJson.getString("locale");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 解析商品意向项信息
				List<SkuDetails> skuDetailsList = parseSkuDetails(locale, jsonArray);
				// The same array is parsed twice, into deprecated SkuDetails and into the SDK's
				// ProductDetails, and the WebView receives each list.
				mWebView.onSkuDetailsList(skuDetailsList);
				List<ProductDetails> pnProductDetailsList = parsePnProductDetails(locale, jsonArray);
				mWebView.onPnProductList(pnProductDetailsList);
				break;
			case "deleteNotifications":
				try {
					String notifitionIds = "";
					if (paramsJson.has("notification_ids")) {
						notifitionIds = paramsJson.getString("notification_ids");
					}
					// An empty or missing notification_ids removes every local notification by
					// passing null; otherwise it must be a JSON array of strings such as
					// ["a","b"]. If Gson cannot parse it, the error is logged and an empty list is
					// passed on.
					if (TextUtils.isEmpty(notifitionIds)) {
						PnLog.d(TAG, "移除所有本地推送");
						AlraLor.deleteNotifications(null);
					} else if (!TextUtils.isEmpty(notifitionIds)) {
						List<String> idList = new ArrayList<>();
						Gson gson = new Gson();
						try {
							Collections.addAll(idList, gson.fromJson(notifitionIds, String[].class));
							PnLog.d(TAG, "idList=" + idList);
						} catch (Exception e) {
							PnLog.e(TAG, "deleteNotifications has exception: ");
							e.printStackTrace();
						}
						AlraLor.deleteNotifications(idList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "setNotification":
				// 设置本地通知
				String notification_id = "";
				String datetime = "";
				String title = "";
				String body = "";
				try {
					if (paramsJson.has("notification_id")) {
						notification_id = paramsJson.getString("notification_id");
					}
					if (paramsJson.has("datetime")) {
						datetime = paramsJson.getString("datetime");
					}
					if (paramsJson.has("title")) {
						title = paramsJson.getString("title");
					}
					if (paramsJson.has("body")) {
						body = paramsJson.getString("body");
					}
					if (paramsJson.has("extra")) {
						paramsJson.getString("extra");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PnLog.d(TAG, "notification_id: " + notification_id + " datetime: " + datetime + " title: " + title + " body: " + body);

				// Every field defaults to an empty string when absent and reaches
				// WorkManagerHelper.workEnqueue unchanged.
				WorkManagerHelper.workEnqueue(notification_id, datetime, title, body, null);
				break;
			case "toast":
				// Android Toast
				try {
					String msg = paramsJson.getString("msg");
					// Empty text and the literal "{}" are skipped; toast runs the text through
					// showMessageTranslate, while androidToast shows it as given.
					if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
						PnLog.v(TAG, "API_TOAST: " + msg);
						PnMessage.showMessageTranslate(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "androidToast":
				// Android Toast
				try {
					String msg = paramsJson.getString("msg");
					if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
						PnMessage.showMessage(msg);
					} else {
						PnLog.i(TAG, "提示信息为empty，不显示Toast");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "fcm":
				// Go Notifaction Setting
				FirebaseHelper.goNotifactionSetting();
				break;
			case "clipboard":
				// 剪贴板
				try {
					String data = "";
					if (paramsJson.has("data")) {
						data = paramsJson.getString("data");
					}
					PnLog.d(TAG, "clipboard data: " + data);
					// Empty data means read: the clipboard text returns through the callback, and
					// text equal to the debug marker also turns on PnLog.isOutLog. Non-empty data
					// is written, and the promise resolves at once with no result.
					if (TextUtils.isEmpty(data)) {
						PnLog.d(TAG, "取剪贴板内容");
						final String finalPromiseId3 = promiseId;
						ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
							@Override
							public void invoke(String clipboardData) {
								PnLog.d(TAG, "clipboardData: " + clipboardData);
								if (!TextUtils.isEmpty(clipboardData)) {
									if (TextUtils.equals(clipboardData, "debug.pnlog.output")) {
										PnLog.isOutLog = true;
									}
								}
								callJsForStr(finalPromiseId3, clipboardData, "");
							}
						});
					} else {
						PnLog.d(TAG, "data有值，写入剪贴板");
						ClipboardUtil.setClipboardText(mActivity, data);
						callJsForStr(promiseId, null, "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "scanQRCode":
				// The scan result string is resolved asynchronously, and JSON object text arrives
				// as an object.
				final String finalPromiseId4 = promiseId;
				AlraLor.scanQRCode(mActivity, new AlraLor.PnScanQRListener() {

					@Override
					public void onScanComplete(String result) {
						PnLog.d(TAG, "扫码结果：" + result);
						callJsForStr(finalPromiseId4, result, "");
					}

				}, null);
				break;
			case "openService":
				// 打开服务
				String name = "";
				String extraService = "";
				try {
					name = paramsJson.getString("name");
					extraService = paramsJson.getString("extra");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PnLog.d(TAG, "API_OPEN_SERVICE，name: " + name + " extraService: " + extraService);

				// Only the survey service gets an extra map, built from roleid and nickname in the
				// extra JSON, each empty when absent; malformed extra still yields a map of empty
				// values, and every other name passes null.
				Map map = null;
				// 问卷调查需要角色信息
				if (TextUtils.equals(name, "survey")) {
					if (!TextUtils.isEmpty(extraService)) {
						String roleid = "";
						String nickname = "";
						try {
							JSONObject jsonObject = new JSONObject(extraService);
							if (jsonObject.has("roleid")) {
								roleid = jsonObject.getString("roleid");
							}
							if (jsonObject.has("nickname")) {
								nickname = jsonObject.getString("nickname");
							}
						} catch (JSONException e) {
							PnLog.e(TAG, "extraService json error: ");
							e.printStackTrace();
						}
						PnLog.d(TAG, "API_OPEN_SERVICE,roleid: " + roleid + " nickname: " + nickname);
						map = new HashMap();
						map.put("roleid", roleid);
						map.put("nickname", nickname);
					}
				}
				AlraLor.openService(mActivity, name, map);
				break;
			case "translate":
				// 多语言更新
				String translateContent = "";
				try {
					if (paramsJson.has("json")) {
						translateContent = paramsJson.getString("json");
					}
					PnLog.d(TAG, "多语言更新完成，发送广播。translate: " + translateContent);
					// The translation text, empty when absent, is saved before the
					// permissionMsgUpdate broadcast so receivers can read it from PnSP.
					PnSP.put("translateContent", translateContent);
					Intent intent = new Intent("permissionMsgUpdate");
					PnApplication.mPnApplication.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "backNavigation":
				// 调原生返回逻辑
				if (mActivity instanceof PnMainActivity) {
					// Only a PnMainActivity host handles this; the page sends it after it has
					// processed the back key itself.
					PnLog.d(TAG, "JS处理完返回按钮事件，开始调原生处理返回键...");
					((PnMainActivity) mActivity).backNavigation();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds an asset URL from the page name: file "login" gives HTML_BASE_PATH + "login.html".
	 * Target "301" loads it in this WebView, "302" opens it in a new fragment or Activity through
	 * OpenUrlThread, and any other target does nothing; the map is only logged.
	 */
	private void openPage(final String file, String target, Map map) {
		PnLog.d_out(TAG, String.format(Locale.CHINA, "openPage(%s,%s,%s)", file, target, map));
		String page = HTML_BASE_PATH + file + ".html";
		if (TextUtils.isEmpty(page)) {
			return;
		}

		PnLog.d(TAG, "Open URL: " + page + " target: " + target);
		if (TextUtils.equals("301", target)) {
			JsUtils.executeMain(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(page);
				}
			});
		} else if (TextUtils.equals("302", target)) {
			JsUtils.executeMain(new OpenUrlThread(page));
		}
	}

	/**
	 * Flattens one level of a JSONObject into strings with getString, so numbers and nested
	 * objects become their JSON text: {"a":1,"b":{"c":2}} gives a as "1" and b as {"c":2}.
	 */
	private Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
		Map<String, String> map = new HashMap<>();
		Iterator iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = jsonObject.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * 获取未确认的商品项
	 *
	 * @param promiseId             回调Js
	 * @param purchasedSingleResult 单条/多条
	 */
	private void getPendingTransaction(String promiseId, boolean purchasedSingleResult) {
		PnLog.d(TAG, "获取未确认的购买项>> getPendingTransaction, 是否返回数组：" + !purchasedSingleResult);
		// No billing query can run without an Activity, so this throws instead of resolving; only
		// the constructors taking an Activity make this path usable.
		if (mActivity == null) {
			PnLog.e(TAG, "获取未确认的购买项>> getPendingTransaction activity is null, canot inistance billingManager!");
			throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
		}

		// Stored before branching because both store callbacks resolve mBillingPromiseId rather
		// than the argument.
		this.mBillingPromiseId = promiseId;
		if (HuaweiHelper.isHarmonyOS()) {
			getHuaweiPendingTransaction(purchasedSingleResult);
		} else {
			if (mBillingManager == null) {
				PnLog.e(TAG, "getPendingTransaction mBillingManager is null , return!");
				return;
			}

			PnLog.i(TAG, "获取未确认的购买项>> Google查询。");
			// Marks the manager as serving a pending-transaction query; pay sets the flag back to
			// false.
			mBillingManager.setIsPendingTransaction(true);
			// Google
			mBillingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {

				@Override
				public void onPurchaseResponse(List<Purchase> purchases) {
					// BillingManager.repayOrderIdList is a shared static list: it gains the order
					// id of each purchase returned to JavaScript and is cleared whenever nothing
					// is returned, so ids from earlier calls stay until a call comes back empty.
					if (purchases == null || purchases.size() == 0) {
						PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项为null，回调JS。");
						BillingManager.repayOrderIdList.clear();
						callJs(mBillingPromiseId, null);
					} else {
						PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项size: " + purchases.size());
						// Single mode returns the first purchase that parsePurchase accepts: with
						// a pending entry followed by a purchased one, the pending one is skipped
						// and only the purchased one is returned and recorded.
						if (purchasedSingleResult) {
							// 处理单个商品项
							JSONObject jsonObject = null;
							for (Purchase purchase : purchases) {
								PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息：" + purchase.toString());
								jsonObject = parsePurchase(purchase);
								if (jsonObject != null) {
									BillingManager.repayOrderIdList.add(purchase.getOrderId());
									break;
								}
							}

							if (jsonObject == null) {
								// 未处理的购买项信息为null
								PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
								BillingManager.repayOrderIdList.clear();
								callJs(mBillingPromiseId, null, null);
							} else {
								PnLog.d(TAG, "获取未确认的购买项>> 未确认购买项信息，回调JS：" + jsonObject);
								callJs(mBillingPromiseId, jsonObject, null);
							}

						} else {
							// 处理多个商品项
							JSONArray jsonArray = new JSONArray();
							// Array mode keeps every accepted purchase, and an empty array is
							// still sent as the result rather than null.
							for (Purchase purchase : purchases) {
								PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项: " + purchase.toString());
								JSONObject jsonObject = parsePurchase(purchase);
								if (jsonObject == null) {
									// 未处理的购买项信息为null
									PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
									continue;
								}
								BillingManager.repayOrderIdList.add(purchase.getOrderId());
								jsonArray.put(jsonObject);
							}

							if (jsonArray.length() == 0) {
								// 未处理的购买项信息为null
								PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
								BillingManager.repayOrderIdList.clear();
							}

							PnLog.d(TAG, "获取未确认的购买项>> 回调JS：" + jsonArray.length());
							callJs(mBillingPromiseId, jsonArray);
						}
					}
				}

			});
		}
	}

	/**
	 * Turns a Google purchase into the shape JavaScript expects: productid from the original JSON,
	 * transactionid as the order id, purchasetoken, and receipt, a JSON string that wraps the
	 * original purchase JSON and its signature under INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
	 * A null purchase, any state other than PURCHASED, or a missing productId gives null.
	 */
	private JSONObject parsePurchase(Purchase purchase) {

		if (purchase == null) {
			PnLog.e(TAG, new StringBuilder().append("解析未确认的购买项>>").append("purchase is null , return null!").toString());
			return null;
		}

		// Purchases that are still pending are rejected here, so they are not returned to
		// JavaScript or added to repayOrderIdList.
		int purchaseState = purchase.getPurchaseState();
		if (purchaseState != Purchase.PurchaseState.PURCHASED) {
			// 未处理的购买项信息为null
			PnLog.d(TAG, "解析未确认的购买项>>购买项状态为非支付，return null！" + purchaseState);
			return null;
		}

		String originalJson = purchase.getOriginalJson();
		PnLog.d(TAG, "解析未确认的购买项>>购买项原始数据: " + originalJson);
		String productId = "";
		try {
			JSONObject jsonObject = new JSONObject(originalJson);
			productId = jsonObject.getString("productId");
			PnLog.d(TAG, "解析未确认的购买项>>获取商品ID：" + productId);
		} catch (JSONException e) {
			PnLog.e(TAG, new StringBuilder().append("解析未确认的购买项>>").append("商品ID获取失败，捕获异常!").toString());
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(productId)) {
			PnLog.e(TAG, new StringBuilder().append("解析未确认的购买项>>").append("获取商品ID失败。").toString());
			return null;
		}

		String orderId = purchase.getOrderId();
		String purchaseToken = purchase.getPurchaseToken();

		String userAgree = "";
		JSONObject jsonObject = new JSONObject();
		// If building the receipt fails, receipt stays an empty string while the other fields are
		// still returned.
		try {
			jsonObject.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
			jsonObject.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
			userAgree = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Parameter parameter = new Parameter();
		parameter.add("productid", productId);
		parameter.add("transactionid", orderId);
		parameter.add("receipt", userAgree);
		parameter.add("purchasetoken", purchaseToken);

		return new JSONObject(parameter);
	}


	/**
	 * 获取未确认的商品项 Huawei
	 */
	private void getHuaweiPendingTransaction(boolean purchasedSingleResult) {
		// Follows the Google path over HuaweiIAPHelper results, with the same single and array
		// modes and repayOrderIdList handling; a null or empty list resolves with no result and
		// leaves repayOrderIdList as it is.
		PnLog.i(TAG, "huawei获取未确认的购买项>> huawei查询～");
		HuaweiIAPHelper.getInstance().getPendingTransaction(mActivity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
			@Override
			public void onResultListener(List<InAppPurchaseDataMy> purchaseDataList) {
				if (purchaseDataList == null || purchaseDataList.size() == 0) {
					PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过");
					callJs(mBillingPromiseId, null, null);
				} else {
					if (purchasedSingleResult) {
						// 处理单个商品项
						JSONObject jsonObject = null;
						for (InAppPurchaseDataMy purchaseDataMy : purchaseDataList) {
							PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息：" + purchaseDataMy.toString());
							jsonObject = parseHuaweiPurchase(purchaseDataMy);
							if (jsonObject != null) {
								BillingManager.repayOrderIdList.add(purchaseDataMy.getOrderID());
								break;
							}
						}

						if (jsonObject == null) {
							// 未处理的购买项信息为null
							PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
							BillingManager.repayOrderIdList.clear();
							callJs(mBillingPromiseId, null, null);
						} else {
							PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认购买项信息，回调JS：" + jsonObject);
							callJs(mBillingPromiseId, jsonObject, null);
						}
					} else {
						// 处理多个商品项
						JSONArray jsonArray = new JSONArray();
						for (InAppPurchaseDataMy purchaseDataMy : purchaseDataList) {
							PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项: " + purchaseDataMy.toString());
							JSONObject jsonObject = parseHuaweiPurchase(purchaseDataMy);
							if (jsonObject == null) {
								// 未处理的购买项信息为null
								PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
								continue;
							}

							BillingManager.repayOrderIdList.add(purchaseDataMy.getOrderID());
							jsonArray.put(jsonObject);
						}

						if (jsonArray.length() == 0) {
							// 未处理的购买项信息为null
							PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
							BillingManager.repayOrderIdList.clear();
						}

						PnLog.d(TAG, "huawei获取未确认的购买项>> 回调JS：" + jsonArray.length());
						callJs(mBillingPromiseId, jsonArray);
					}
				}
			}

		});
	}

	/**
	 * Same shape as parsePurchase, but the fields come straight from InAppPurchaseDataMy, only
	 * state 0 is accepted, and the receipt wraps the raw purchase data and its signature.
	 */
	private JSONObject parseHuaweiPurchase(InAppPurchaseDataMy purchaseDataMy) {
		if (purchaseDataMy == null) {
			PnLog.e(TAG, new StringBuilder().append("huawei解析未确认的购买项>>").append("purchaseDataMy is null , return null!").toString());
			return null;
		}

		int purchaseState = purchaseDataMy.getPurchaseState();
		// 0: 已支付
		if (purchaseState != 0) {
			// 未处理的购买项信息为null
			PnLog.d(TAG, "huawei解析未确认的购买项>>购买项状态为非支付，return null！" + purchaseState);
			return null;
		}

		String productId = purchaseDataMy.getProductId();
		String orderID = purchaseDataMy.getOrderID();
		String purchaseToken = purchaseDataMy.getPurchaseToken();

		String userAgree = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("INAPP_PURCHASE_DATA", purchaseDataMy.getInAppPurchaseData());
			jsonObject.put("INAPP_DATA_SIGNATURE", purchaseDataMy.getInAppSignature());
			userAgree = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Parameter parameter = new Parameter();
		parameter.add("productid", productId);
		parameter.add("transactionid", orderID);
		parameter.add("receipt", userAgree);
		parameter.add("purchasetoken", purchaseToken);

		return new JSONObject(parameter);
	}

	/**
	 * 查询充值项信息，解析成js需要的json对象
	 *
	 * @param itemType
	 * @param callId
	 * @param productid
	 */
	private void getProduct(String itemType, final String callId, final String productid) {

		// Resolves callId with {productid, currency, price}, where price is micros divided by
		// 1,000,000 as a float: 4990000 micros gives 4.99.
		PnLog.d(TAG, "**** 获取商品项 ****：" + productid + " itemType:" + itemType);

		// The Huawei path queries consumables only and resolves callId directly without touching
		// mBillingPromiseId; no match, a null list or a failure all resolve with no result.
		if (HuaweiHelper.isHarmonyOS()) {
			// 查询华为充值项信息（0: 消耗型商品）
			HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity, productid, PriceType.IN_APP_CONSUMABLE, new HuaweiIAPHelper.IProductInfoListListener() {

				@Override
				public void onSuccessListener(List<ProductInfo> products) {
					if (products != null) {
						boolean found = false;
						for (ProductInfo productInfo : products) {
							if (productInfo.getProductId().equals(productid)) {
								PnLog.d(TAG, "huawei getProduct(),存在商品：" + productid);
								found = true;
								String productId = productInfo.getProductId();
								String currency = productInfo.getCurrency();
								float price = 0f;
								try {
									// A price that cannot be read is logged and sent as 0.
									price = Float.valueOf(productInfo.getMicrosPrice()) / 1000000;
								} catch (Exception e) {
									PnLog.e(TAG, "解析价格发生异常！");
									e.printStackTrace();
								}
								Map map = new HashMap();
								map.put("productid", productId);
								map.put("currency", currency);
								map.put("price", price);
								JSONObject jsonObject = new JSONObject(map);
								PnLog.d(TAG, "huawei返回商品信息: " + jsonObject);
								callJs(callId, jsonObject, "");

								break;
							}
						}

						if (!found) {
							PnLog.w(TAG, "查询到华为产品项不包含要购买的，不应该出现这个日志。");
							callJs(callId, null, null);
						}
					} else {
						PnLog.w(TAG, "没有查询到华为产品项");
						callJs(callId, null, null);
					}
				}

				@Override
				public void onFailureListener(int responseCode) {
					PnLog.e(TAG, "查询华为产品项失败,code:" + responseCode);
					callJs(callId, null, null);
				}
			});

		} else {
			// On the Google path a missing BillingManager returns without resolving the promise.
			if (mBillingManager == null) {
				PnLog.e(TAG, "getProduct mBillingManager is null , return!");
				return;
			}
			this.mBillingPromiseId = callId;
			PnLog.i(TAG, "getProduct(), type: " + itemType);
			// An empty itemType queries INAPP first; the end of the callback holds the fallback to
			// subscriptions.
			mBillingManager.queryProductDetailsAsync(TextUtils.isEmpty(itemType) ? BillingClient.ProductType.INAPP : itemType, productid, new ProductDetailsResponseListener() {

				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
					PnLog.d(TAG, "获取商品项>>获得结果：" + billingResult.getResponseCode());
					// A service disconnect resolves with no result and error "12", and a developer
					// error with error "10".
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
						PnLog.e(TAG, "获取商品项>>服务中断。");
						callJs(callId, null, "12");
						return;
					}

					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
						PnLog.e(TAG, "获取商品项>>请检查传入的SkuDetail是否正确，不能为空值。");
						callJs(callId, null, "10");
						return;
					}

					boolean found = false;

					for (com.android.billingclient.api.ProductDetails oProductDetails : productDetailsList) {
						if (oProductDetails.getProductId().equals(productid)) {

							String productId = oProductDetails.getProductId();
							String productType = oProductDetails.getProductType();

							float price = 0f;
							String currency = "";
							try {
								// One-time products take currency and price from the one-time
								// offer, subscriptions from the first pricing phase of the first
								// offer; any exception while reading leaves price 0 and currency
								// empty but still resolves.
								if (TextUtils.equals(productType, BillingClient.ProductType.INAPP)) {
									com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails details = oProductDetails.getOneTimePurchaseOfferDetails();
									if (details != null) {
										currency = details.getPriceCurrencyCode();
										price = Float.valueOf(details.getPriceAmountMicros()) / 1000000;
										PnLog.d(TAG, "获取商品项>>返回商品price: " + price);
									}
								} else {
									if (oProductDetails.getSubscriptionOfferDetails() != null) {
										currency = oProductDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
										price = Float.valueOf(oProductDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) / 1000000;
										PnLog.d(TAG, "获取商品项>>返回订阅商品price: " + price);
									}
								}
							} catch (Exception e) {
								PnLog.e(TAG, "SDK检查代码！");
								e.printStackTrace();
							}
							Map map = new HashMap();
							map.put("productid", productId);
							map.put("currency", currency);
							map.put("price", price);
							JSONObject jsonObject = new JSONObject(map);
							PnLog.d(TAG, "获取商品项>>返回商品信息: " + jsonObject);
							callJs(callId, jsonObject, "");
							found = true;
							break;
						}
					}

					// When nothing matches and itemType was empty, the query runs once more as
					// SUBS; once SUBS has been tried, the promise resolves with no result, so a
					// subscription id answers after two queries.
					if (!found) {
						if (TextUtils.isEmpty(itemType)) {
							PnLog.w(TAG, "获取商品项>>未查询到消费型商品，开始查询订阅");
							getProduct(BillingClient.ProductType.SUBS, callId, productid);
						} else {
							PnLog.w(TAG, "获取商品项>>查询的商品项不存在");
							callJs(callId, null, null);
						}
					}

				}
			});
		}


	}

	/**
	 * 商品项，解析服务器JSONArray商品项信息为google支付所需的本地SkuDetails数据。
	 *
	 * @param jsonArray
	 * @return
	 */
	@Deprecated()
	public List<SkuDetails> parseSkuDetails(String locale, JSONArray jsonArray) {
		// Reads productid and amount from each element, each empty when absent, and keeps every
		// SkuDetails that crateSkuDetails builds; a JSONException on one element, such as a
		// non-object entry, stops the loop and returns what was built so far.
		PnLog.v(TAG, String.format(Locale.CHINA, "parseSkuDetails(%s , %s)", locale, String.valueOf(jsonArray)));
		List<SkuDetails> skuDetailsList = new ArrayList<>();

		if (jsonArray != null) {
			try {
				int length = jsonArray.length();
				PnLog.d(TAG, "parseSkuDetails(), jsonArray.length(): " + length);
				for (int i = 0; i < length; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (object != null) {
						String productid = "";
						if (object.has("productid")) {
							productid = object.getString("productid");
						}
						String amount = "";
						if (object.has("amount")) {
							amount = object.getString("amount");
						}

						SkuDetails skuDetails = crateSkuDetails(productid, amount, locale);
						if (skuDetails != null) {
							skuDetailsList.add(skuDetails);
							PnLog.d(TAG, "parseSkuDetails(), skuDetailsList: " + skuDetailsList);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return skuDetailsList;
	}

	@Deprecated
	private SkuDetails crateSkuDetails(String productid, String amount, String locale) {
		// Builds the SkuDetails JSON by hand: title and description both equal the product id,
		// price is the locale's currency symbol followed by the raw amount, and
		// price_amount_micros is amount times 1,000,000 as a float; an empty amount becomes "0".
		PnLog.d(TAG, String.format(Locale.CHINA, "crateSkuDetails(%s , %s , %s)", productid, amount, locale));
		JSONObject jsonObject = new JSONObject();
		try {
			// type: 商品类型, inapp，subs
			jsonObject.put("type", "inapp");
			// title: 商品名称
			jsonObject.put("title", productid);
			// description: 商品描述
			jsonObject.put("description", productid);

			if (TextUtils.isEmpty(amount)) {
				PnLog.d(TAG, "crateSkuDetails(), amount is empty, set amount = 0");
				amount = "0";
			}

			// 根据本地语言获取货币符号 $
			Locale oLocale = new Locale(locale);//"en_US"
			// locale must be language_COUNTRY: "en_US" gives Locale(en, US). Without a country,
			// Currency.getInstance throws IllegalArgumentException and null is returned; a
			// non-numeric amount ends the same way, since NumberFormatException is an
			// IllegalArgumentException.
			if (!locale.isEmpty() && locale.contains("_")) {
				String[] split = locale.split("_");
				String language = split[0];
				String country = split[1];
				oLocale = new Locale(language, country);
			}
			String symbol = Currency.getInstance(oLocale).getSymbol(oLocale);
			PnLog.v(TAG, "crateSkuDetails(), symbol: " + symbol);

			jsonObject.put("price", symbol + amount);
			jsonObject.put("price_currency_code", Currency.getInstance(oLocale).getCurrencyCode());
			jsonObject.put("price_amount_micros", Float.parseFloat(amount) * 1000000);
			jsonObject.put("skuDetailsToken", "");
			jsonObject.put("productId", productid);
			jsonObject.put("subscriptionPeriod", "");

			String jsonSkuDetails = jsonObject.toString();
			PnLog.v(TAG, "crateSkuDetails(), jsonSkuDetails: " + jsonSkuDetails);
			return new SkuDetails(jsonSkuDetails);
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException: Currency has no currency for a locale without a country.
			e.printStackTrace();
		}
		return null;
	}

	// 解析商品信息
	public List<ProductDetails> parsePnProductDetails(String locale, JSONArray jsonArray) {
		// Same walk as parseSkuDetails, but each element becomes the SDK's ProductDetails through
		// cratePnProductDetails.
		PnLog.v(TAG, String.format(Locale.CHINA, "parsePnProductDetails(%s , %s)", locale, String.valueOf(jsonArray)));
		List<ProductDetails> ProductDetailsList = new ArrayList<>();

		if (jsonArray != null) {
			try {
				int length = jsonArray.length();
				PnLog.d(TAG, "parsePnProductDetails(), jsonArray.length(): " + length);
				for (int i = 0; i < length; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (object != null) {
						String productid = "";
						if (object.has("productid")) {
							productid = object.getString("productid");
						}
						String amount = "";
						if (object.has("amount")) {
							amount = object.getString("amount");
						}

						ProductDetails pnProductDetails = cratePnProductDetails(productid, amount, locale);
						if (pnProductDetails != null) {
							ProductDetailsList.add(pnProductDetails);
							PnLog.d(TAG, "parsePnProductDetails(), pnProductDetailsList add:" + pnProductDetails.getProductId());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ProductDetailsList;
	}


	private ProductDetails cratePnProductDetails(String productid, String amount, String locale) {
		PnLog.d(TAG, String.format(Locale.CHINA, "cratePnProductDetails(%s , %s , %s)", productid, amount, locale));
		JSONObject jsonObject = new JSONObject();
		try {
			// type: 商品类型, inapp，subs
			jsonObject.put("type", "inapp");
			jsonObject.put("productId", productid);

			if (TextUtils.isEmpty(amount)) {
				PnLog.d(TAG, "cratePnProductDetails(), amount is empty, set amount = 0");
				amount = "0";
			}
			// Micros are rounded from a double: "4.99" gives Math.round(4990000.0) = 4990000.
			// price and displayPrice come from this value through ProductDetailsHelper, while
			// price_symbol keeps the raw amount text after the symbol.
			long price_amount_micros = Math.round(Double.valueOf(amount) * 1000000);
			jsonObject.put("price_amount_micros", price_amount_micros);

			// 根据本地语言获取货币符号 $
			Locale oLocale = new Locale(locale);//"en_US"
			// Same locale rule as crateSkuDetails: only language_COUNTRY resolves a currency, and
			// any failure returns null.
			if (!locale.isEmpty() && locale.contains("_")) {
				String[] split = locale.split("_");
				String language = split[0];
				String country = split[1];
				oLocale = new Locale(language, country);
			}

			String currency_code = Currency.getInstance(oLocale).getCurrencyCode();
			jsonObject.put("price_currency_code", currency_code);
			String symbol = Currency.getInstance(oLocale).getSymbol(oLocale);

			jsonObject.put("price", ProductDetailsHelper.getPriceDouble(price_amount_micros));
			jsonObject.put("price_symbol", symbol + amount);
			jsonObject.put("displayPrice", ProductDetailsHelper.formatPrice(price_amount_micros, currency_code));
			jsonObject.put("title", "");
			jsonObject.put("description", "");

			ProductDetails pnProductDetails = new ProductDetails(jsonObject.toString());
			PnLog.d(TAG, pnProductDetails.toString());
			return pnProductDetails;
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException: Currency has no currency for a locale without a country.
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 支付
	 *
	 * @param oActivity
	 * @param promiseId 回调给 Js
	 * @param productid 充值项ID
	 */
	private void pay(Activity oActivity, String promiseId, String productid, String data) {

		PnLog.d(TAG, "pay: " + productid);
		// data is an optional JSON string; fields missing from it keep their defaults (empty
		// strings, price -1), and unparsable data keeps them all, which sends the call to the
		// store path.
		String provider = "";
		String info = "";
		String orderid = "";
		int price = -1;
		if (!TextUtils.isEmpty(data)) {
			// 解析数据
			try {
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.has("provider")) {
					provider = jsonObject.getString("provider");
				}
				if (jsonObject.has("orderid")) {
					orderid = jsonObject.getString("orderid");
				}
				if (jsonObject.has("info")) {
					info = jsonObject.getString("info");
				}
				if (jsonObject.has("price")) {
					price = jsonObject.getInt("price");
				}
				// Sandbox mode is applied only when provider is alipay, and it switches EnvUtils
				// to SANDBOX before the payment starts.
				if (jsonObject.has("mode")) {
					String mode = jsonObject.getString("mode");
					// 沙盒模式
					if (TextUtils.equals(provider, "alipay") && TextUtils.equals(mode, "sandbox")) {
						PnLog.d(TAG, "阿里支付打开沙盒模式");
						EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		// provider picks the flow: weixin, alipay, or anything else, including empty, for the
		// Google or Huawei store.
		if (TextUtils.equals(provider, "weixin")) {
			// 执行微信支付

			if (!WechatHelper.isWXAppInstalled()) {
				// When weixin is not installed, the promise resolves with error REQUEST_NATIVE and
				// the Activity stays open.
				PnLog.e(TAG, "微信未安装，查原因！(检查<queries>标签下是否配置微信包名)");
				callJs(promiseId, null, "REQUEST_NATIVE");
				return;
			}

			// The hosting Activity is finished before the info check, so an empty info ends the
			// flow with the Activity closed and no answer; the weixin payment outcome is only
			// shown as a message, not resolved to JavaScript.
			oActivity.finish();
			if (TextUtils.isEmpty(info)) {
				PnLog.e(TAG, "weixin failed! orderInfo is empty!");
				return;
			}
			PnLog.d(TAG, "执行微信支付");
			PnProduct product = new PnProduct(productid, orderid, price, new IWechatPaymentListener() {
				@Override
				public void onPaymentSuccess(String data) {
					PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
					PnMessage.showMessage("微信支付成功");
				}

				@Override
				public void onError() {
					PnLog.e(TAG, "微信支付失败。onError");
					PnMessage.showMessage("微信支付未成功");
				}

				@Override
				public void onCancel() {
					PnLog.e(TAG, "微信支付取消。onCancel");
					PnMessage.showMessage("微信支付取消");
				}

				@Override
				public void onInstalled(boolean isInstalled) {
					if (!isInstalled) {
						PnLog.e(TAG, "微信未安装");
						PnMessage.showMessage("微信未安装");
					} else {
						PnLog.d(TAG, "微信已安装");
					}
				}
			});

			WechatHelper.sendPayReq(info, product);

		}
		// 执行支付宝支付
		else if (TextUtils.equals(provider, "alipay")) {
			// The alipay flow likewise closes the Activity first and reports its outcome only as
			// messages; the order info from the server goes to AliPayHelper as it is.
			oActivity.finish();
			PnLog.d(TAG, "执行alipay支付");

			if (TextUtils.isEmpty(info)) {
				PnLog.e(TAG, "alipay failed! orderInfo is empty!");
				return;
			}
			PnProduct product = new PnProduct(productid, orderid, new IAliPaymentListener() {
				@Override
				public void onPaymentSuccess() {
					PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
					PnMessage.showMessage("支付宝支付成功");
				}

				@Override
				public void onCancel() {
					PnLog.e(TAG, "支付宝支付失败。");
					PnMessage.showMessage("支付宝支付未成功");
				}
			});
			// 支付宝支付，使用后台返回的订单信息进行支付。
			AliPayHelper.aliPay(mActivity, info, product);
		}
		// 执行Google支付 & 华为支付
		else {

			// Store path: HarmonyOS uses Huawei IAP with the promise id passed along; otherwise
			// Google billing, which needs mBillingManager and keeps the id in mBillingPromiseId
			// for the listener.
			if (HuaweiHelper.isHarmonyOS()) {
				startHuaweiPurchaseFlow(productid, promiseId);
			} else {
				if (mBillingManager == null) {
					PnLog.e(TAG, "pay mBillingManager is null , return!");
					return;
				}
				// Resets the pending-transaction flag that getPendingTransaction set, before the
				// purchase starts.
				mBillingManager.setBillingVailable(true);
				mBillingManager.setIsPendingTransaction(false);
				// Google
				PnLog.d(TAG, "执行Google支付");
				this.mBillingPromiseId = promiseId;

				// 商品确认前，先查询商品是否存在
				startPurchaseFlow("", productid, promiseId);
			}
		}

	}


	/**
	 * 调用华为商品项
	 *
	 * @param productid
	 * @param finalPromiseId
	 */
	private void startHuaweiPurchaseFlow(final String productid, final String finalPromiseId) {
		// Looks the product up as a consumable, then opens the Huawei checkout with the first
		// returned product and its price type, closing the wait page once checkout starts. Result
		// code 0 resolves with productid, transactionid, purchasetoken and a receipt wrapping the
		// purchase data and signature; every other code resolves with no result and the code as
		// error text.
		PnLog.d(TAG, String.format(Locale.CHINA, "startHuaweiPurchaseFlow(%s,%s)", productid, finalPromiseId));
		HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity, productid, PriceType.IN_APP_CONSUMABLE, new HuaweiIAPHelper.IProductInfoListListener() {
			@Override
			public void onSuccessListener(List<ProductInfo> products) {
				// A non-null list is taken to hold the requested product at index 0.
				if (products != null) {
					ProductInfo productInfo = products.get(0);
					String productId = productInfo.getProductId();
					int priceType = productInfo.getPriceType();
					PnLog.d(TAG, "startHuaweiPurchaseFlow,存在商品：" + productId + " 执行购买...");

					HuaweiIAPHelper.getInstance().gotoPay(mActivity, productId, priceType, new HuaweiIAPHelper.IAPListener() {
						@Override
						public void onSuccessListener() {
							PnLog.d(TAG, "启动华为IAP收银台");
							closeWait();
						}

						@Override
						public void onFailureListener(int code) {
							PnLog.d(TAG, "华为执行购买发生异常,code: " + code);
							callJs(finalPromiseId, null, code + "");
						}
					}, new HuaweiIAPHelper.OnActivityResultCallBack() {

						@Override
						public void onPurchaseResultCallBack(PurchaseResultInfo purchaseResultInfo) {
							switch (purchaseResultInfo.getReturnCode()) {
								case 0:
									// 支付成功，拿到支付的结果。
									String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
									String inAppDataSignature = purchaseResultInfo.getInAppDataSignature();
									String productid = "";
									String transactionid = "";
									String purchasetoken = "";
									String userAgree = "";
									try {
										// A parse failure leaves productid, transactionid and
										// purchasetoken empty but still resolves with the receipt.
										InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
										productid = inAppPurchaseDataBean.getProductId();
										transactionid = inAppPurchaseDataBean.getOrderID();
										purchasetoken = inAppPurchaseDataBean.getPurchaseToken();
										inAppPurchaseDataBean.getDeveloperPayload();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									JSONObject receiptJson = new JSONObject();
									try {
										receiptJson.put("INAPP_PURCHASE_DATA", inAppPurchaseData);
										receiptJson.put("INAPP_DATA_SIGNATURE", inAppDataSignature);
										userAgree = receiptJson.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Parameter parameter = new Parameter();
									parameter.add("productid", productid);
									parameter.add("transactionid", transactionid);
									parameter.add("receipt", userAgree);
									parameter.add("purchasetoken", purchasetoken);
									JSONObject jsonObject = new JSONObject(parameter);
									PnLog.d(TAG, "华为支付成功: " + jsonObject);
									callJs(finalPromiseId, jsonObject, null);

									break;
								case 60051:
									// 已拥有该商品
									PnLog.w(TAG, "您已经拥有该产品：" + purchaseResultInfo.getReturnCode());
									callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode() + "");
									break;
								case -1:
								case 1:
									PnLog.w(TAG, "您已经拥有该产品：" + purchaseResultInfo.getReturnCode());
									callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode() + "");
									break;
								case 60000:
									// 用户取消
									PnLog.w(TAG, "用户取消付款");
									callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode() + "");
									break;
								default:
									PnLog.w(TAG, "支付失败" + purchaseResultInfo.getReturnCode());
									callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode() + "");
									break;
							}
						}
					});

				} else {
					PnLog.e(TAG, "执行华为购买时，要购买的商品不存在");
					callJs(finalPromiseId, null, null);
				}
			}

			@Override
			public void onFailureListener(int responseCode) {
				PnLog.e(TAG, "查询充值项信息发生异常，code: " + responseCode);
				callJs(finalPromiseId, null, String.valueOf(responseCode));
			}
		});

	}

	/**
	 * 商品产品需要在google平台进行配置
	 * 商品流程
	 *
	 * @param itemType  商品类型 inapp 或 subs，为空时先按 inapp 查询
	 * @param productid 商品ID
	 * @param promiseId 回调给JS方称谓ID
	 */
	private void startPurchaseFlow(final String itemType, final String productid, final String promiseId) {

		// Checks that the product exists before launching the Google purchase: an empty itemType
		// queries INAPP and, when no id matches, retries once as SUBS. A match calls
		// initiatePurchaseFlow, and the billing listener, not this callback, then resolves the
		// promise. A disconnect gives error "12", a developer error "08", and a product missing
		// from both types no result.
		PnLog.d(TAG, "**** 执行支付 ****" + productid + " itemType:" + itemType);
		mBillingManager.queryProductDetailsAsync(TextUtils.isEmpty(itemType) ? BillingClient.ProductType.INAPP : itemType, productid, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult result, List<com.android.billingclient.api.ProductDetails> list) {
				PnLog.d(TAG, "执行支付>>获取要购买的商品项，结果：" + result.getResponseCode());
				// 错误码管理
				if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					PnLog.e(TAG, "执行支付>>服务中断。");
					callJs(promiseId, null, "12");
					return;
				}

				if (result.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
					PnLog.e(TAG, "执行支付>>请检查传入的SkuDetail是否正确，不能为空值。");
					callJs(promiseId, null, "08");
					return;
				}

				boolean isHaveProduct = false;
				for (com.android.billingclient.api.ProductDetails oProductDetails : list) {
					if (oProductDetails.getProductId().equals(productid)) {
						PnLog.d(TAG, "执行支付>>存在商品：" + oProductDetails.getProductId() + "，开始执行购买...");
						isHaveProduct = true;
						mBillingManager.initiatePurchaseFlow(oProductDetails);
						break;
					}
				}
				if (!isHaveProduct) {
					if (TextUtils.isEmpty(itemType)) {
						PnLog.w(TAG, "执行支付>>未查到消费型商品，开始查询订阅");
						startPurchaseFlow(BillingClient.ProductType.SUBS, productid, promiseId);
					} else {
						PnLog.e(TAG, "执行支付>>不存在要购买的商品项，productid:" + productid + " itemType:" + itemType);
						callJs(promiseId, null, null);
					}
				}
			}

		});

	}

	/**
	 * HarmonyOS consumes by purchase token through HuaweiIAPHelper. Google acknowledges first and
	 * consumes only in the acknowledgment callback, with the outcome arriving in
	 * onConsumeFinished; transactionid is used only by consumeAsync, and nothing is resolved to
	 * JavaScript here.
	 */
	private void finishTransaction(String purchasetoken, String transactionid) {
		if (HuaweiHelper.isHarmonyOS()) {
			HuaweiIAPHelper.getInstance().consumeOwnedPurchase(mActivity, purchasetoken);
		} else {
			if (mBillingManager != null) {
				PnLog.d(TAG, "finishTransaction(), consumeAsync");
				// 先确认购买，确认完成后再执行消费
				mBillingManager.acknowledgePurchase(purchasetoken, new BillingManager.IAcknowledgePurchaseListener() {
					@Override
					public void onAcknowledged() {
						PnLog.d(TAG, "finishTransaction(),购买项已经确认，执行消费！");
						mBillingManager.consumeAsync(purchasetoken, transactionid);
					}
				});

			} else {
				PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
			}
		}
	}

	/**
	 * One listener serves this manager and every BillingManager built after it, sending results to
	 * whichever promise id was stored last.
	 */
	private IBillingUpdatesListener getBillingUpdatesListener() {
		return new IBillingUpdatesListener() {
			@Override
			public void onBillingClientSetupFinished(boolean success) {
				PnLog.d(TAG, "Billing回调监听>>onBillingClientSetupFinished(): " + success);
				// A failed setup resolves the current promise with an error text; a successful one
				// sends nothing.
				if (!success) {
					callJs(mBillingPromiseId, null, "Billing Service Disconnected!");
				}
			}

			@Override
			public void onPurchaseUpdate(com.android.billingclient.api.Purchase purchase) {
				PnLog.d(TAG, "Billing回调监听>>onPurchaseUpdate()");
				// A purchase update resolves the pending pay promise with the parsePurchase shape,
				// or with no result when parsePurchase rejects it, for example a purchase that is
				// still pending.
				JSONObject jsonObject = parsePurchase(purchase);
				if (jsonObject == null) {
					PnLog.e(TAG, "Billing回调监听>>解析购买项失败，回调JS。");
					callJs(mBillingPromiseId, null, null);
					return;
				}
				PnLog.d(TAG, "Billing回调监听>>获取到商品项信息，回调JS：" + jsonObject);
				callJs(mBillingPromiseId, jsonObject, null);

			}

			@Override
			public void onBillingFailedStates(int state) {
				// Any non-OK state resolves the promise with no result and an empty error string.
				if (state != BillingClient.BillingResponseCode.OK) {
					PnLog.e(TAG, "Billing回调监听>>支付过程发生异常,回调JS。" + state);
					callJs(mBillingPromiseId, null, "");
				} else {
					PnLog.e(TAG, "Billing回调监听>>不应该显示该日志，sdk检查代码！");
				}
			}

			@Override
			public void onConsumeFinished(String token, int result) {
				PnLog.d(TAG, "Billing回调监听>>onConsumeFinished()");
				if (result == BillingClient.BillingResponseCode.OK) {
					PnLog.d(TAG, "Billing回调监听>>消费成功。");
				} else {
					PnLog.d(TAG, "Billing回调监听>>消费失败。(如果购买的是订阅项，请忽略这条日志)");
				}
				PnLog.d(TAG, "Billing回调监听>>消费结束，释放BillingClient，换用新的BillingManager");
				// The current client's connection is ended before the field is replaced with a new
				// manager that shares this listener.
				mBillingManager.billingClientEndConnection();
				// A fresh manager connects on its next request, so a further finishTransaction, pay
				// or getProduct on this page still runs.
				mBillingManager = new BillingManager(mActivity, this);
			}


			@Override
			public void launchBillingFlow() {
				PnLog.d(TAG, "Billing回调监听>>拉起Google购买弹框，关闭wait页面");
				// Closes the wait page as the Google purchase sheet comes up.
				closeWait();
			}
		};
	}

	/**
	 * On the main thread, removes the wait fragment by class name and finishes the Activity if no
	 * fragment remains.
	 */
	private void closeWait() {
		PnLog.d(TAG, "closeWait()");
		JsUtils.executeMain(new Runnable() {
			@Override
			public void run() {
				PnLog.d(TAG, "closeWait begin");
				if (singleFragmentManager != null) {
					PnLog.v(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());
					singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());
					PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
					if (singleFragmentManager.getFragmentNum() == 0) {
						PnLog.d(TAG, "closeWait 关闭页面");
						singleFragmentManager.finishActivity();
					}
				}
			}
		});


	}

	/**
	 * In the background the close is deferred: the fragment is marked with setClose(true) and
	 * nothing is removed. In the foreground this fragment is removed on the main thread, and the
	 * Activity finishes if it was the last one.
	 */
	private void close() {
		if (PnApplication.isForground == false) {
			PnLog.d(TAG, "stop close,app not forground");
			if (mBaseFragment != null) {
				mBaseFragment.setClose(true);
			}
			return;
		}
		JsUtils.executeMain(new Runnable() {
			@Override
			public void run() {
				if (singleFragmentManager != null) {
					PnLog.v(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
					singleFragmentManager.removeFragment(mBaseFragment);
					PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
					if (singleFragmentManager.getFragmentNum() == 0) {
						PnLog.d(TAG, "close 关闭页面");
						singleFragmentManager.finishActivity();
					}
				}
			}
		});
	}


	/**
	 * Target "301" loads the URL in this WebView, "302" opens a new fragment or Activity, and
	 * "303" hands it to an ACTION_VIEW intent; empty URLs and other targets are ignored.
	 */
	private void open(final String url, String target) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		PnLog.d(TAG, "Open URL: " + url + " target: " + target);
		if (TextUtils.equals("301", target)) {
			JsUtils.executeMain(new Runnable() {
				@Override
				public void run() {
					// When checkAntiAddiction matches the URL, anti-addiction checks are turned
					// off on this fragment; both this and the close-button check run before the
					// URL loads.
					if (PnApplication.checkAntiAddiction(url)) {
						PnLog.d(TAG, "暂停防沉迷检查，301");
						mBaseFragment.disableAntiAddiction = true;
					}
					PnUtils.checkCloseBtnStatus(mBaseFragment, url);
					mWebView.loadUrl(url);
				}
			});
		} else if (TextUtils.equals("302", target)) {
			// 新建页面打开
			JsUtils.executeMain(new OpenUrlThread(url));
		} else if (TextUtils.equals("303", target)) {
			// 系统浏览器打开
			if (mActivity == null) {
				// Target "303" needs an Activity to start the intent from.
				return;
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * 供原生调用JS新增回调接口，最终JS数据形式回传至Promise
	 *
	 * @param promiseId
	 * @param result
	 * @param error
	 */
	private void callJs(String promiseId, JSONObject result, String error) {
		// Wraps the answer as {promiseId, result, error} and evaluates AlraLor.resolvePromise(...)
		// on the main thread. org.json's put drops a key whose value is null, so a null result or
		// error is left out of the payload rather than sent as JSON null, while an empty error
		// string is kept.
		JSONObject jsonObject = new JSONObject();
		String data = "";
		try {
			jsonObject.put("promiseId", promiseId);
			jsonObject.put("result", result);
			jsonObject.put("error", error);

			data = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "javascript:AlraLor.resolvePromise(" + data + ")";
		PnLog.w(TAG, "callJs>> " + url);
		JsUtils.executeMain(new CallJsThread(mWebView, url));

	}

	/**
	 * 供原生调用JS新增回调接口，最终JS数据形式回传至UI线程
	 */
	private void callJs(String promiseId, JSONArray jsonArray) {
		// Same envelope for array results; error is always left out, because null is put for it.
		JSONObject jsonObject = new JSONObject();
		String data = "";
		try {
			jsonObject.put("promiseId", promiseId);
			jsonObject.put("result", jsonArray);
			jsonObject.put("error", null);

			data = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "javascript:AlraLor.resolvePromise(" + data + ")";
		PnLog.w(TAG, "callJs>> " + url);
		JsUtils.executeMain(new CallJsThread(mWebView, url));
	}


	/**
	 * Sends a string answer: text that PnUtils.isJSONObject accepts, other than "{}", is parsed
	 * and sent as an object, and a parse failure falls through to the string path. Otherwise the
	 * raw text is sent, with result left out for empty text or "null": "abc" arrives as a string
	 * and "{}" as the string "{}".
	 */
	private void callJsForStr(String promiseId, String result, String error) {
		if (PnUtils.isJSONObject(result) && !TextUtils.equals(result, "{}")) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				callJs(promiseId, jsonObject, error);
				return;
			} catch (JSONException e) {
				PnLog.v(TAG, new StringBuilder().append("callJsForStr()>> ").append("发生异常：").toString());
				e.printStackTrace();
			}
		}

		JSONObject jsonObject = new JSONObject();
		String data = "";
		try {
			jsonObject.put("promiseId", promiseId);
			if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "null")) {
				jsonObject.put("result", result);
			}
			jsonObject.put("error", error);

			data = jsonObject.toString();
		} catch (JSONException e) {
			PnLog.v(TAG, new StringBuilder().append("callJsForStr()>> ").append("发生异常1：").toString());
			e.printStackTrace();
		}
		String url = "javascript:AlraLor.resolvePromise(" + data + ")";
		PnLog.w(TAG, "callJsForStr()>> " + url);
		JsUtils.executeMain(new CallJsThread(mWebView, url));
	}

	/**
	 * Needs a fragment: loads main.html in this WebView, hides the close button and removes the
	 * type extra from the Activity's intent, so later reads of that intent no longer see the type
	 * the page was opened with.
	 */
	private void homePgae() {

		JsUtils.executeMain(new Runnable() {
			@Override
			public void run() {

				mWebView.loadUrl(JsApi.HTML_BASE_PATH + "main.html");
				mBaseFragment.setHiddenClose(true);

				// 清除 intent 中的 type
				if (mActivity != null && mActivity.getIntent() != null) {
					String type = mActivity.getIntent().getStringExtra("type");
					if (type != null) {
						PnLog.d(TAG, "homePgae,清除type: " + type);
						mActivity.getIntent().removeExtra("type");
					} else {
						PnLog.d(TAG, "homePgae,type is null");
					}
				}
			}
		});


	}

	/**
	 * 获取参数，提供给js端。
	 *
	 * @return
	 */
	private JSONObject params() {
		// Collects app, device, SDK and analytics identifiers into the object that answers the
		// params method; vcode and new are turned into text first, while fcmenabled is put after
		// the conversion and stays a JSON boolean.
		Parameter parameter = new Parameter();
		parameter.add("appid", PnUtils.getAppId());
		parameter.add("appkey", PnUtils.getAppKey());
		parameter.add("l", PnUtils.getLanguage());
		parameter.add("channel", PnUtils.getChannel());
		parameter.add("guid", PnUtils.getGuid());
		parameter.add("tapdbid", PnUtils.getTapdbid());
		parameter.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
		parameter.add("bundleid", PnUtils.getPackageName());
		parameter.add("displayname", PnUtils.getAppName());
		parameter.add("vname", PnUtils.getVersion());
		parameter.add("vcode", "" + PnUtils.getVersionCode());
		parameter.add("os", PnUtils.getOSVersion());
		parameter.add("dev", PnUtils.getDeviceInfo());
		parameter.add("deviceid", PnUtils.getDeviceId());
		parameter.add("oaid", PnUtils.getOAID());
		parameter.add("fbl", PnUtils.getFbl());
		parameter.add("syslang", PnUtils.getSyslang());
		parameter.add("privatekey", "YOUR_PRIVATE_KEY");
		parameter.add("fcmToken", PnUtils.getFirebaseToken());
		parameter.add("hashkey", PnUtils.getHashKey());
		parameter.add("sdkver", Api.SDK_VER);
		parameter.add("facebook_appid", FacebookHelper.getFacebookAppId());
		parameter.add("supportATAuth", PnUtils.hasSimCard() ? "yes" : "no");
		parameter.add("oneToken", PnUtils.getOneToken());
		parameter.add("afid", DataHelper.getAppsFlyerUID());
		parameter.add("privateafver", DataHelper.getAppsflyerVer());
		parameter.add("privatefirver", DataHelper.getFirebaseCommonVer());
		parameter.add("privatefirmsgver", DataHelper.getFirebaseMessageVer());
		parameter.add("privatefbver", FacebookHelper.getInstance().getVersion());
		parameter.add("privatetapver", TapHelper.getTapVer());
		parameter.add("net", PnUtils.getNetworkType(PnApplication.mPnApplication));
		parameter.add("carrier", PnUtils.getOperatorName(PnApplication.mPnApplication));
		parameter.add("new", String.valueOf(PnSP.get("new", 0)));
		parameter.add("core", "1");
		// Entries saved by the save method without persistence are appended here, so pages loaded
		// later receive them through params.
		if (PnApplication.tempCache != null && PnApplication.tempCache.size() > 0) {
			for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
				parameter.add(entry.getKey(), entry.getValue());
			}
		}

		JSONObject jsonObject = new JSONObject(parameter);
		try {
			// true or false
			jsonObject.put("fcmenabled", PnUtils.fcmEnabled());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}


	/**
	 * Runnable for the wait page, handed to JsUtils.executeMain rather than started as a thread.
	 * It packs msg and seconds into a JSON result and, when a fragment manager exists, shows
	 * PnWaitFragment with wait.html and openBilling false.
	 */
	private class WaitThread extends Thread {
		String msg;
		int seconds;

		public WaitThread(String msg, int seconds) {
			this.msg = msg;
			this.seconds = seconds;
		}


		@Override
		public void run() {
			PnLog.d(TAG, "WaitThread,msg:" + msg + " seconds: " + seconds);
			String params = "";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("msg", msg);
				jsonObject.put("seconds", seconds);
				params = jsonObject.toString();
				PnLog.v(TAG, "params: " + params);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Bundle bundle = new Bundle();
			bundle.putString("result", params);
			bundle.putString("url", HTML_BASE_PATH + "wait.html");
			bundle.putString("type", "wait");
			bundle.putBoolean("openBilling", false);// 不拉起支付了

			if (singleFragmentManager != null) {
				singleFragmentManager.show(PnWaitFragment.class, bundle, true);
			}
		}
	}

	/**
	 * Opens a URL in a new BaseFragment when a fragment manager exists; otherwise starts
	 * PnMainActivity with type openUrl and the URL bundle from the application context, which is
	 * why FLAG_ACTIVITY_NEW_TASK is set.
	 */
	private class OpenUrlThread extends Thread {
		String url;

		public OpenUrlThread(String url) {
			this.url = url;
		}


		@Override
		public void run() {
			PnLog.d(TAG, "OpenUrlThread,url:" + url);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);


			if (singleFragmentManager != null) {
				PnLog.d(TAG, "OpenUrlThread, singleFragmentManager.show()");
				singleFragmentManager.show(BaseFragment.class, bundle, false);
			} else {
				PnLog.d(TAG, "OpenUrlThread, singleFragmentManager is null , start new Activity");
				Intent intent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", "openUrl");
				intent.putExtra("bundle", bundle);
				PnApplication.mPnApplication.startActivity(intent);
			}
		}
	}

}
