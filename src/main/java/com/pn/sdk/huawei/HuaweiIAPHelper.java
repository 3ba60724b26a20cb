/*
 * Wraps the Huawei IAP client for an SDK whose callers work with Google-style product and purchase
 * types, and reports every outcome through the listener interfaces declared here. Product queries
 * go through queryProductsDetailsAsync, which can chain up to three obtainProductInfo requests
 * (consumable, non-consumable, subscription) and merge their results into one list. gotoPay stores
 * the caller's result callback under REQUEST_CODE_PAY and starts the cashier page, so the host
 * Activity must forward its results to onActivityResult, which hands the parsed purchase back to
 * that callback. Other methods consume purchase tokens, list owned purchases, check the IAP
 * environment and open subscription pages.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Process-wide singleton; the only mutable state shared between calls is mCallBackMap, written by
 * gotoPay and read by onActivityResult.
 */
public class HuaweiIAPHelper {


    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile HuaweiIAPHelper instance = null;

    private final String TAG = "AlraLor HuaweiIAPHelper";

    /**
     * onActivityResult routes only by this value and REQUEST_CODE_LOGIN, so the host Activity's
     * own request codes must differ from both.
     */
    private final int REQUEST_CODE_PAY = 6666;

    private final int REQUEST_CODE_LOGIN = 7777;

    /**
     * Passed as priceType, -1 makes queryProductsDetailsAsync query all three product types in
     * turn rather than one.
     */
    public static final int ALL_PRICE_TYPE = -1;

    /**
     * Holds at most one pending pay callback, keyed by REQUEST_CODE_PAY; a second gotoPay before
     * the result arrives replaces the first callback.
     */
    private HashMap<Integer, OnActivityResultCallBack> mCallBackMap = new HashMap<>();

    /**
     * Receives the purchase parsed from the cashier page's result Intent, once per stored
     * callback.
     */
    public interface OnActivityResultCallBack {
        void onPurchaseResultCallBack(PurchaseResultInfo purchaseResultInfo);
    }

    /**
     * The failure code is either one of the negative IapResponseCode values or a positive IAP
     * status code passed through unchanged, such as 60050 or 60054.
     */
    public interface IAPListener {
        void onSuccessListener();

        void onFailureListener(int code);
    }
    /**
     * Local codes are all zero or negative, so they stay apart from the positive status codes the
     * IAP service returns.
     */
    public interface IapResponseCode {
        //成功
        int OK = 0;

        /**
         * Sent by gotoPay when the purchase intent has no resolution; isEnvReady also reports the
         * literal -1 after it starts the login page.
         */
        int RESOLUTION_NOT_START = -1;

        /**
         * Reported when startResolutionForResult throws SendIntentException, in gotoPay or in
         * isEnvReady.
         */
        int START_RESOLUTION_EXCEPTION = -2;

        int PURCHASE_INTENT_RESULT_STATUS_NULL = -3;

        int PURCHASE_INTENT_RESULT_NULL = -4;
        /**
         * Fallback when a task fails with an exception that is not an IapApiException and so
         * carries no status code.
         */
        int UNKNOW_ERROR = -5;
    }

    /**
     * The first null check skips the lock once the instance exists; the second one inside the lock
     * stops two racing threads from each creating an instance.
     */
    public static HuaweiIAPHelper getInstance() {
        if (instance == null) {
            synchronized (HuaweiIAPHelper.class) {
                if (instance == null) {
                    instance = new HuaweiIAPHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Covers consumables only; the listener receives owned entries whose purchaseState is 0, or
     * null on failure.
     */
    public void getPendingTransaction(Activity activity, final InAppPurchaseDataListener inAppPurchaseDataListener) {
        obtainOwnedConsumablePurchases(activity, inAppPurchaseDataListener);
    }


    /**
     * 执行请求iap，获取商品列表
     *
     * @param productIdList
     */
    @Deprecated
    public void queryWithProductsByIds(final Activity activity, List<String> productIdList, final ISkuDetailsResponseListener skuResponselistener) {
        if (productIdList != null) {
            PnLog.d(TAG, "productIdList:" + productIdList.toString());
        }

        // ALL_PRICE_TYPE makes the query below run three requests: consumable, then
        // non-consumable, then subscription.
        int priceType = ALL_PRICE_TYPE;


        // 判断是否为沙盒环境
        PnLog.d(TAG, "queryWithProductsByIds(),invoke isSandboxActivated()");
        PnLog.i(TAG, "isSandboxActivated()");
        // The sandbox check is not awaited and does not gate anything; its outcome is only logged,
        // and the product query below starts at once.
        Iap.getIapClient(activity).isSandboxActivated(new IsSandboxActivatedReq())
                .addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {
                    @Override
                    public void onSuccess(IsSandboxActivatedResult result) {
                        PnLog.d(TAG, "isSandboxActivated success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "isSandboxActivated fail");
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            PnLog.e(TAG, "判断沙盒失败：returnCode："+apiException.getStatusCode()+"  message："+apiException.getMessage());
                        } else {
                            PnLog.e(TAG, "判断沙盒失败其他外部错误");
                            e.printStackTrace();
                        }
                    }
                });


        // 根据商品ID 和支付方式（支付方式支持消耗型、非消耗型、订阅型）查询商品信息
        PnLog.v(TAG, "华为查询充值项信息");
        // No isEnvReady check is made here, unlike queryProductDetailsAsync.
        queryProductsDetailsAsync(activity, productIdList, priceType, null, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> productInfoList) {
                if (productInfoList != null) {
                    PnLog.d(TAG, "queryWithProductIds(), result size is:" + productInfoList.size());
                    List<SkuDetails> detailsList = HuaweiToGoogleHelper.convertProductInfoListToSkuDetailsList(productInfoList);
                    // Guards against the converter returning null, so the caller never has to
                    // check for it.
                    if (detailsList == null) {
                        detailsList = new ArrayList<>();
                    }
                    skuResponselistener.onSkuDetailsResponse(detailsList);
                } else {
                    PnLog.w(TAG, "queryWithProductIds(), result is null!");
                    skuResponselistener.onSkuDetailsResponse(new ArrayList<SkuDetails>());
                }
            }

            @Override
            public void onFailureListener(int code) {
                // A failure looks the same to the caller as finding no products; the status code
                // reaches only the log.
                skuResponselistener.onSkuDetailsResponse(new ArrayList<SkuDetails>());
                PnLog.e(TAG, "queryWithProductIds(), query productInfoList failed, code:" + code);
            }
        });
    }

    /**
     * 执行请求iap，获取商品列表
     *
     * @param productIdList productIdList
     * @param productDetailsResponseListener productDetailsResponseListener
     */
    public void queryWithProductsByIds(final Activity activity, List<String> productIdList, final IProductDetailsResponseListener productDetailsResponseListener) {
        if (productIdList != null) {
            PnLog.d(TAG, "productIdList:" + productIdList.toString());
        }

        int priceType = ALL_PRICE_TYPE;


        // 判断是否为沙盒环境
        PnLog.d(TAG, "queryWithProductsByIds(),invoke isSandboxActivated()");
        PnLog.i(TAG, "isSandboxActivated()");
        // As in the deprecated overload, the sandbox check runs in parallel with the query and
        // affects only the log.
        Iap.getIapClient(activity).isSandboxActivated(new IsSandboxActivatedReq())
                .addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {
                    @Override
                    public void onSuccess(IsSandboxActivatedResult result) {
                        PnLog.d(TAG, "isSandboxActivated success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "isSandboxActivated fail");
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            PnLog.e(TAG, "判断沙盒失败：returnCode："+apiException.getStatusCode()+"  message："+apiException.getMessage());
                        } else {
                            PnLog.e(TAG, "判断沙盒失败其他外部错误");
                            e.printStackTrace();
                        }
                    }
                });


        // 根据商品ID 和支付方式（支付方式支持消耗型、非消耗型、订阅型）查询商品信息
        PnLog.v(TAG, "华为查询充值项信息");
        // Same three-request chain as the deprecated overload, but the result is converted into
        // the SDK's own ProductDetails type.
        queryProductsDetailsAsync(activity, productIdList, priceType, null, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> productInfoList) {
                if (productInfoList != null) {
                    PnLog.d(TAG, "queryWithProductIds(), result size is:" + productInfoList.size());
                    List<ProductDetails> detailsList = HuaweiToGoogleHelper.convertProductInfoListToPnProductDetailsList(productInfoList);
                    if (detailsList == null) {
                        detailsList = new ArrayList<>();
                    }
                    productDetailsResponseListener.onPnProductDetailsResponse(detailsList);
                } else {
                    PnLog.w(TAG, "queryWithProductIds(), result is null!");
                    productDetailsResponseListener.onPnProductDetailsResponse(new ArrayList<ProductDetails>());
                }
            }

            @Override
            public void onFailureListener(int code) {
                // Failure is reported as an empty list, so the caller sees no products and the
                // code goes only to the log.
                productDetailsResponseListener.onPnProductDetailsResponse(new ArrayList<ProductDetails>());
                PnLog.e(TAG, "queryWithProductIds(), query productInfoList failed, code:" + code);
            }
        });
    }

    /**
     * Sends one obtainProductInfo request for a single price type and maps the task outcome onto
     * the listener: products, null for none, or a failure code.
     */
    private void loadProduct(Activity activity, List<String> productIdList, int priceType, final IProductInfoListListener productInfoListListener) {
        // 构造ProductInfoReq类对象
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 商品类型: 0：消耗型商品, 1：非消耗型商品，2：订阅型商品
        req.setPriceType(priceType);
        req.setProductIds(productIdList);
        // 调用obtainProductInfo接口获取商品信息
        Task<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // An empty product list is turned into null, which queryProductsDetailsAsync
                // treats as nothing found for this type.
                if (result != null && !result.getProductInfoList().isEmpty()) {
                    List<ProductInfo> productList = result.getProductInfoList();
                    productInfoListListener.onSuccessListener(productList);
                } else {
                    productInfoListListener.onSuccessListener(null);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Used when the exception carries no IAP status code.
                int returnCode = IapResponseCode.UNKNOW_ERROR;
                //接口调用错误处理
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    // This code is what the chain reports at its end when no step found anything.
                    returnCode = apiException.getStatusCode();
                    PnLog.e(TAG, "查询充值项信息，returnCode: " + returnCode);
                } else {
                    PnLog.e(TAG, "查询充值项发生外部错误");
                    e.printStackTrace();
                }
                productInfoListListener.onFailureListener(returnCode);
            }
        });
    }


    /**
     * Callers must handle a null list in onSuccessListener; loadProduct and
     * queryProductsDetailsAsync both use it to mean no products.
     */
    public interface IProductInfoListListener {
        void onSuccessListener(List<ProductInfo> productInfoList);

        void onFailureListener(int code);
    }


    /**
     * Checks the IAP environment before querying a single product; if the account is not signed
     * in, the login page may be started and the listener gets a failure code instead of products.
     */
    public void queryProductDetailsAsync(final Activity activity, final String productId, final int priceType, final IProductInfoListListener productInfoListListener) {
        isEnvReady(activity, new IAPListener() {
            @Override
            public void onSuccessListener() {
                List<String> productIdList = new ArrayList<>();
                productIdList.add(productId);
                // A null accumulator makes the chain start with a fresh list. A priceType of -1,
                // -2 or -3 still starts the multi-type chain.
                queryProductsDetailsAsync(activity, productIdList, priceType, null, productInfoListListener);
            }

            @Override
            public void onFailureListener(int code) {
                PnLog.d(TAG, "华为支付环境还没准备好，确认是否登录。" + code);
                // The code is either an IAP status code or a local IapResponseCode value, as
                // produced by isEnvReady.
                productInfoListListener.onFailureListener(code);
            }
        });
    }


    /**
     * Recursive chain in which each call sends one request and, for -1 or -2, calls itself with
     * the next negative value once that request finishes, whether it succeeded or failed.
     */
    private void queryProductsDetailsAsync(final Activity activity, final List<String> productIdList, final int priceType, final List<ProductInfo> foundProductInfoList, final IProductInfoListListener productInfoListListener) {
        PnLog.d(TAG, String.format(Locale.CHINA, "queryProductsDetailsAsync(), priceType: %s", priceType));
        if (productIdList != null) {
            PnLog.v(TAG, "productIdList size: " + productIdList.size());
            for (String productId : productIdList) {
                PnLog.v(TAG, "productId:" + productId);
            }
        }
        // -1、-2、-3 依次查询消耗型、非消耗型、订阅型商品，其他值按原类型查询
        int requestPriceType;
        // The negative values are chain positions rather than real IAP price types, so they are
        // translated before the request is sent. Non-negative values go out as they are.
        switch (priceType) {
            case -1:
                requestPriceType = PriceType.IN_APP_CONSUMABLE;
                break;
            case -2:
                requestPriceType = PriceType.IN_APP_NONCONSUMABLE;
                break;
            case -3:
                requestPriceType = PriceType.IN_APP_SUBSCRIPTION;
                break;
            default:
                requestPriceType = priceType;
                break;
        }
        // The same list object is passed down the whole chain, so each step's results are added to
        // the one list the final step delivers.
        final List<ProductInfo> allProductInfoList = foundProductInfoList == null ? new ArrayList<ProductInfo>() : foundProductInfoList;
        // Entry points of the chain: -1 runs consumable, then non-consumable, then subscription;
        // -2 starts at non-consumable; -3 runs only subscription. Any other value is sent
        // unchanged in a single request. Each step passes the same accumulator list on to the
        // next step.
        loadProduct(activity, productIdList, requestPriceType, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> productInfoList) {
                // A null or empty step result adds nothing but does not stop the chain.
                if (productInfoList != null && productInfoList.size() > 0) {
                    PnLog.d(TAG, "query productInfoList size:" + productInfoList.size());
                    allProductInfoList.addAll(productInfoList);
                    PnLog.d(TAG, "allProductInfoList size:" + allProductInfoList.size());
                }
                // Only -1 and -2 continue the chain. The last step (-3), or a single-type request,
                // falls through to deliver the result.
                if (priceType == -1) {
                    queryProductsDetailsAsync(activity, productIdList, -2, allProductInfoList, productInfoListListener);
                } else if (priceType == -2) {

                    queryProductsDetailsAsync(activity, productIdList, -3, allProductInfoList, productInfoListListener);
                } else {
                    //如果几种类型都查询了，将所有商品信息返回
                    if (allProductInfoList.size() > 0) {
                        productInfoListListener.onSuccessListener(allProductInfoList);
                    } else {
                        productInfoListListener.onSuccessListener(null);
                    }
                }
            }

            @Override
            public void onFailureListener(int code) {
                // A failed request also moves on to the next type, so one failing type does not
                // hide products found for the others.
                if (priceType == -1) {
                    queryProductsDetailsAsync(activity, productIdList, -2, allProductInfoList, productInfoListListener);
                } else if (priceType == -2) {
                    queryProductsDetailsAsync(activity, productIdList, -3, allProductInfoList, productInfoListListener);
                } else {
                    //如果几种类型都查询了，将所有商品信息返回
                    if (allProductInfoList.size() > 0) {
                        productInfoListListener.onSuccessListener(allProductInfoList);
                    } else {
                        // Only the last request's code reaches the caller. If all three types
                        // fail, this is the subscription request's status code.
                        productInfoListListener.onFailureListener(code);
                    }
                }
            }
        });

    }

    /**
     * Creates a purchase intent for one product and, if the IAP client returns a resolution, opens
     * the cashier page; the purchase outcome arrives later through onActivityResult.
     */
    public void gotoPay(final Activity activity, String productId, int priceType, final IAPListener iapListener, final OnActivityResultCallBack onActivityResultCallBack) {
        PnLog.i(TAG, String.format(Locale.CHINA, "gotoPay(%s , %s)", productId, priceType));
        // 构造PurchaseIntentReq类对象
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // priceType: 商品类型
        req.setPriceType(priceType);
        //instance Iap client to launch the pay process.
        PnLog.i(TAG, "call createPurchaseIntent");
        // priceType must be a real IAP price type here. Unlike the query chain, no translation of
        // negative values happens.
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                PnLog.i(TAG, "createPurchaseIntent, onSuccess");
                // Obtain the payment result.
                if (result == null) {
                    PnLog.e(TAG, "result is null");
                    // The null-result and null-status checks report distinct local codes, so a
                    // caller can tell which one happened.
                    iapListener.onFailureListener(IapResponseCode.PURCHASE_INTENT_RESULT_NULL);
                    return;
                }
                Status status = result.getStatus();
                if (status == null) {
                    PnLog.e(TAG, "status is null");
                    iapListener.onFailureListener(IapResponseCode.PURCHASE_INTENT_RESULT_STATUS_NULL);
                    return;
                }
                // Without a resolution there is no page to start, so the flow ends with
                // RESOLUTION_NOT_START.
                if (status.hasResolution()) {
                    try {
                        PnLog.d(TAG, "启动华为IAP收银台");
                        // onSuccessListener means only that a resolution exists and the page is
                        // about to start; it runs before the callback is stored and before the
                        // launch.
                        iapListener.onSuccessListener();
                        // The callback must be stored before the page starts, so that
                        // onActivityResult can find it when the result comes back.
                        mCallBackMap.put(REQUEST_CODE_PAY, onActivityResultCallBack);
                        // 开启IAP收银台页面
                        status.startResolutionForResult(activity, REQUEST_CODE_PAY);
                    } catch (IntentSender.SendIntentException exp) {
                        // Called to handle the error.
                        PnLog.e(TAG, "启动华为IAP收银台发生错误: " + exp.getMessage());
                        // If the launch throws, the callback stored just above stays in the map
                        // until a later pay result removes it or a later gotoPay replaces it.
                        iapListener.onFailureListener(IapResponseCode.START_RESOLUTION_EXCEPTION);
                    }
                } else {
                    PnLog.e(TAG, "没有启动华为IAP收银台的意图");
                    iapListener.onFailureListener(IapResponseCode.RESOLUTION_NOT_START);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PnLog.e(TAG, "拉起支付页面失败：" + e.getMessage());

                // IAP errors pass their service status code through. Any other exception becomes
                // UNKNOW_ERROR.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    iapListener.onFailureListener(returnCode);
                    PnLog.e(TAG, "createPurchaseIntent, returnCode: " + returnCode);
                } else {
                    iapListener.onFailureListener(IapResponseCode.UNKNOW_ERROR);
                }
            }
        });
    }

    /**
     * Must be called from the host Activity's onActivityResult; it reacts only to the login and
     * pay request codes and ignores all others.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The login result is only logged. Nothing re-runs isEnvReady or the query that started
        // the login, so the caller must retry it.
        if (requestCode == REQUEST_CODE_LOGIN && data != null) {
            int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
            PnLog.i(TAG, "onActivityResult, returnCode: " + returnCode
                    + ", carrierId: " + IapClientHelper.parseCarrierIdFromIntent(data));

        }
        //支付的返回
        if (requestCode == REQUEST_CODE_PAY) {
            // With null data the stored callback is not removed and is never called for this
            // purchase.
            if (data == null) {
                PnLog.e(TAG, "华为支付onActivityResult has error!");
                return;
            }
            // Removing the callback before it is called means each stored callback runs at most
            // once.
            OnActivityResultCallBack callBack = mCallBackMap.remove(REQUEST_CODE_PAY);
            // The purchase info is parsed from the Intent even when no callback is stored; the
            // result is then discarded.
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
            if (callBack != null) {
                callBack.onPurchaseResultCallBack(purchaseResultInfo);
            }
        }

    }


    /**
     * 完成消耗
     *
     * @param context
     * @param purchaseToken
     */
    public void consumeOwnedPurchase(Context context, String purchaseToken) {
        PnLog.i(TAG, "consumeOwnedPurchase()");
        // An empty or null token makes no IAP call at all.
        if (TextUtils.isEmpty(purchaseToken)) {
            PnLog.e(TAG, "purchaseToken is empty,return!");
            return;
        }
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // Nothing is reported back to the caller: both success and failure are only logged, so
        // callers cannot learn whether the consumption went through.
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(context).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                //消耗成功
                PnLog.i(TAG, "consumeOwnedPurchase success, 完成消费。" + result.getConsumePurchaseData());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //消耗失败处理错误
                PnLog.e(TAG, "消费失败：" + e.getMessage());
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    // The status part of the log is included only when the exception carries a
                    // Status object.
                    if (status != null) {
                        PnLog.e(TAG, "消费失败,returnCode: " + returnCode + ", status: " + status.getStatusCode() + ", errMsg: " + status.getStatusMessage());
                    } else {
                        PnLog.e(TAG, "消费失败,returnCode: " + returnCode);
                    }

                } else {
                    PnLog.e(TAG, " 消费失败，发生异常");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询没有被消耗的消耗型商品（即补单）
     */
    public void obtainOwnedConsumablePurchases(Activity activity, final InAppPurchaseDataListener inAppPurchaseDataListener) {
        // With a consumable type, the owned list holds purchases not yet consumed, which can be
        // delivered again and then consumed.
        obtainOwnedOtherPurchases(activity, PriceType.IN_APP_CONSUMABLE, inAppPurchaseDataListener);
    }

    /**
     * 查询所有非消耗型商品
     *
     * @param activity
     * @param inAppPurchaseDataListener
     */
    public void obtainOwnedNoConsumablePurchases(Activity activity, final InAppPurchaseDataListener inAppPurchaseDataListener) {
        // Routes to the shared owned-purchases query with the non-consumable price type.
        obtainOwnedOtherPurchases(activity, PriceType.IN_APP_NONCONSUMABLE, inAppPurchaseDataListener);
    }


    /**
     * 查询所有未过期的已订阅查询
     *
     * @param activity
     * @param inAppPurchaseDataListener
     */
    public void obtainOwnedSubscriptionPurchases(Activity activity, final InAppPurchaseDataListener inAppPurchaseDataListener) {
        // Routes to the shared owned-purchases query with the subscription price type.
        obtainOwnedOtherPurchases(activity, PriceType.IN_APP_SUBSCRIPTION, inAppPurchaseDataListener);
    }


    /**
     * Sends a single obtainOwnedPurchases request. The listener gets a list (possibly empty) on
     * success with data, and null when the result has no data list or the request fails.
     */
    private void obtainOwnedOtherPurchases(Activity activity, final int priceType, final InAppPurchaseDataListener inAppPurchaseDataListener) {
        if (priceType == PriceType.IN_APP_CONSUMABLE) {
            PnLog.i(TAG, "obtainOwnedOtherPurchases(),priceType: IN_APP_CONSUMABLE");
        }
        if (priceType == PriceType.IN_APP_NONCONSUMABLE) {
            PnLog.i(TAG, "obtainOwnedOtherPurchases(),priceType: IN_APP_NONCONSUMABLE");
        }
        if (priceType == PriceType.IN_APP_SUBSCRIPTION) {
            PnLog.i(TAG, "obtainOwnedOtherPurchases(),priceType: IN_APP_SUBSCRIPTION");
        }
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        //调用obtainOwnedPurchases接口获取用户已拥有的商品信息
        req.setPriceType(priceType);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                PnLog.d(TAG, "obtainOwnedOtherPurchases onSuccess(). " + priceType);
                // A success whose result or data list is null is reported as null, the same as a
                // failure, while a success with no entries gives an empty list.
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    List<InAppPurchaseDataMy> ownedList = new ArrayList<>();
                    // Purchase data and signatures are paired by index, so the signature at
                    // position i must belong to the data entry at position i.
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppSignature = result.getInAppSignature().get(i);
                        try {
                            // Each entry is parsed from its JSON data string together with its
                            // signature.
                            InAppPurchaseDataMy purchaseData = new InAppPurchaseDataMy(inAppPurchaseData, inAppSignature);

                            // 只保留已购买状态的商品
                            if (purchaseData.getPurchaseState() == 0) {
                                // Only entries whose purchaseState is 0 are kept; entries in any
                                // other state are left out without being logged.
                                ownedList.add(purchaseData);
                            }
                        } catch (JSONException e) {
                            // An entry that fails to parse is skipped, and the rest of the list is
                            // still delivered.
                            PnLog.e(TAG, "new InAppPurchaseData(inAppPurchaseData) has JSONException!");
                            e.printStackTrace();
                        }

                    }
                    PnLog.d(TAG, "obtainOwnedOtherPurchases onSuccess(),Owned size: " + ownedList.size());
                    inAppPurchaseDataListener.onResultListener(ownedList);
                } else {
                    PnLog.d(TAG, "obtainOwnedOtherPurchases onSuccess(),Owned is null!");
                    inAppPurchaseDataListener.onResultListener(null);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PnLog.e(TAG, "obtainOwnedOtherPurchases onFailure()");
                //接口调用错误处理
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    PnLog.e(TAG, "IapApiException, statusCode: " + status.getStatusCode()
                            + " ,statusMessage: " + status.getStatusMessage());
                } else {
                    e.printStackTrace();
                }
                // Every failure is reported as null, whatever its type; the status code goes only
                // to the log.
                inAppPurchaseDataListener.onResultListener(null);
            }
        });
    }

    /**
     * The list may be null (no data or a failure) or empty (nothing owned in purchased state).
     */
    public interface InAppPurchaseDataListener {
        void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataMyList);
    }

    /**
     * 检查华为IAP支付环境是否可用
     */
    private void isEnvReady(Activity activity, final IAPListener listener) {
        PnLog.d(TAG, "isEnvReady()");
        // Success just passes through to the listener; the carrier id from the result is only
        // logged.
        Iap.getIapClient(activity).isEnvReady()
                .addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                    @Override
                    public void onSuccess(IsEnvReadyResult result) {
                        PnLog.d(TAG, "运营商编号: " + result.getCarrierId());
                        listener.onSuccessListener();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A 60050 with a resolution starts the login page. Any other IAP status code, or a
                // 60050 whose status has no resolution, is passed to the listener as it is.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    // The status code, not the exception's own code, drives the branches below.
                    Status status = apiException.getStatus();
                    // 60050：账号未登录
                    if (status.getStatusCode() == 60050) {
                        // 账号未登录，可以拉起华为IAP的登录页面
                        if (status.hasResolution()) {
                            try {
                                PnLog.w(TAG, "账号未登录，启动IAP返回的登录页面");
                                // The login page's result returns to onActivityResult under
                                // REQUEST_CODE_LOGIN.
                                status.startResolutionForResult(activity, REQUEST_CODE_LOGIN);
                                // The failure is reported at once, while the login page is still
                                // open, so the current query ends without products whatever the
                                // login outcome.
                                listener.onFailureListener(-1);
                            } catch (IntentSender.SendIntentException exp) {
                                PnLog.e(TAG, "SendIntentException:  " + exp.getMessage());
                                listener.onFailureListener(IapResponseCode.START_RESOLUTION_EXCEPTION);
                                exp.printStackTrace();
                            }
                        } else {
                            // With no resolution the status code 60050 itself is passed on.
                            listener.onFailureListener(status.getStatusCode());
                        }
                    } else if (status.getStatusCode() == 60054) {
                        PnLog.w(TAG, "用户当前登录的华为帐号所在的服务地不在华为IAP支持结算的国家/地区中");
                        // 60054 gets its own warning log but is otherwise handled like any other
                        // status code.
                        listener.onFailureListener(status.getStatusCode());
                    } else {
                        listener.onFailureListener(status.getStatusCode());
                    }
                } else {
                    // Non-IAP exceptions have no status code, so the local fallback code is used.
                    listener.onFailureListener(IapResponseCode.UNKNOW_ERROR);
                    PnLog.e(TAG, "isEnvReady发生外部异常");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 启动华为IAP的订阅管理界面
     *
     * @param activity activity
     */
    public void startIapManagerActivity(final Activity activity) {
        // 2：订阅管理页面
        int type = 2;
        // The empty id is never sent, since startIapActivity sets the product id only for type 3.
        String subscribeProductId = "";
        startIapActivity(activity, type, subscribeProductId);
    }

    /**
     * 启动华为IAP的订阅编辑界面
     */
    public void startIapEditActivity(Activity activity, String subscribeProductId) {
        // 3：订阅编辑页面
        int type = 3;
        // Type 3 opens the edit page for the given subscription product id.
        startIapActivity(activity, type, subscribeProductId);
    }

    /**
     * Requests an IAP page of the given type and starts it on success. The caller gets no outcome
     * back.
     */
    private void startIapActivity(final Activity activity, int type, String subscribeProductId) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(type);
        // The subscription product id matters only for the edit page, so it is set only when type
        // is 3.
        if (type == 3) {
            req.setSubscribeProductId(subscribeProductId);
        }
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(new OnSuccessListener<StartIapActivityResult>() {
            @Override
            public void onSuccess(StartIapActivityResult result) {
                PnLog.d(TAG, "startIapActivity() onSuccess");
                if (result != null) {
                    // A null result opens no page and is not logged.
                    result.startActivity(activity);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is only logged; the exception itself is not examined or passed on.
                PnLog.e(TAG, "startIapActivity() onFailure");
                //获取管理界面失败
            }
        });
    }


    /**
     * 调用判断是否是沙盒动作
     */
    public void isSandboxActivated(final Activity activity) {
        PnLog.i(TAG, "isSandboxActivated()");
        // Runs the sandbox check alone; both outcomes are only logged and no value is returned to
        // the caller.
        Task<IsSandboxActivatedResult> task = Iap.getIapClient(activity).isSandboxActivated(new IsSandboxActivatedReq());
        task.addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {
            @Override
            public void onSuccess(IsSandboxActivatedResult result) {
                PnLog.d(TAG, "isSandboxActivated success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PnLog.e(TAG, "isSandboxActivated fail");
                // IAP errors log the status code and message. Other exceptions print their stack
                // trace.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    PnLog.e(TAG, "判断沙盒失败：returnCode："+apiException.getStatusCode()+"  message："+apiException.getMessage());
                } else {
                    PnLog.e(TAG, "判断沙盒失败其他外部错误");
                    e.printStackTrace();
                }
            }
        });
    }

}
