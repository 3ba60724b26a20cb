/*
 * Wraps a Google Play BillingClient to connect on demand, look up products, launch purchase flows,
 * consume and acknowledge purchases, and find existing subscriptions and unfinished purchases.
 * Most operations wrap their work in a Runnable and pass it to executeServiceRequest. That method
 * runs the task at once when the client is ready, or starts a connection and runs it from the
 * setup callback. Purchase results come back through onPurchasesUpdated, which forwards the first
 * purchase to the IBillingUpdatesListener; billing failures go through invokeCancle, which ends
 * the connection and reports the response code. The static fields isPurchasing and
 * mPurchasingOrderId are set when a flow launches or a paid purchase arrives and cleared after the
 * update or the consume; isPurchasing also decides whether error messages are shown. Product
 * lookups query in-app items first, then subscriptions, merge the two, and open a local HTML page
 * in a WebView when both come back empty.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底层逻辑
 */
public class BillingManager implements PurchasesUpdatedListener {

    public static List<String> repayOrderIdList = new ArrayList<>();
    /**
     * Static, so it is shared by every BillingManager instance. onPurchasesUpdated sets it to the
     * order id of a PURCHASED item before notifying the listener, and the consume callback resets
     * it to "" whatever the consume result was.
     */
    public static String mPurchasingOrderId = "";   //执行购买后存储临时订单号以发送收据用。
    /**
     * Set to true just before launchBillingFlow and back to false at the end of
     * onPurchasesUpdated. showFail and showFailResetGame show nothing while it is false, so
     * billing errors outside a purchase flow only reach the log and the listener, not the user.
     */
    public static boolean isPurchasing = false;   //是否正在执行购买


    private static final String TAG = "AlraLor BillingManager";

    /**
     * May be null; every use in this class checks for that. When it is null,
     * startServiceConnection also runs its task after a failed setup, so that the task's own
     * callback can report the error.
     */
    private final IBillingUpdatesListener mBillingUpdatesListener;
    private final Activity mActivity;

    /**
     * Set from outside through setIsPendingTransaction before a check for pending transactions. A
     * successful setup clears it. A SERVICE_TIMEOUT setup while it is set also turns
     * isBillingVailable off, so the next queryProductDetailsAsync reports the timeout instead of
     * querying.
     */
    private boolean isPendingTransaction; //是否有需要更新的PendingTransaction
    /**
     * Not final because billingClientEndConnection sets it to null, and only when the client was
     * ready at that moment. The query runnables test for null and answer with message code 11 and
     * a null result.
     */
    private BillingClient mBillingClient;

    /**
     * Builds the client only. No connection is opened here; the first request opens it through
     * executeServiceRequest. Because this object is registered as the PurchasesUpdatedListener,
     * every purchase-flow result arrives in onPurchasesUpdated.
     */
    public BillingManager(Activity activity, final IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "初始化BillingManager 创建BillingClient");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

    }

    /**
     * Marks that the next connection attempt belongs to a pending-transaction check;
     * startServiceConnection reads the flag and clears it.
     */
    public void setIsPendingTransaction(boolean state) {
        isPendingTransaction = state;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     * 重要函数：
     * 接收购买结果，并对购买结果进行处理。
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Called by the billing library after a purchase flow finishes, and for purchase updates
        // outside a flow. On OK it acts on the first purchase only. On any other code it shows a
        // message chosen by the code, then calls invokeCancle, which ends the connection and
        // passes the code to the listener.
        PnLog.d(TAG, "*** 购买项更新,处理返回数据 ***    " + this);

        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // OK with no purchases still reaches the listener, as onPurchaseUpdate(null), and the
            // method returns at once.
            if (purchases == null || purchases.size() == 0) {
                PnLog.d(TAG, "购买项状态>> " + "任务执行成功，但是未获得购买项");
                handlePurchase("购买项状态>> ", null);
                return;
            } else {
                // This loop only logs the acknowledgment state of each purchase; nothing in it
                // changes state.
                for (Purchase p : purchases) {
                    PnLog.d(TAG, "购买项状态>> 购买项信息：" + p.toString());
                    boolean isAcknowledged = p.isAcknowledged();
                    if (!isAcknowledged) {
                        PnLog.d(TAG, "购买项状态>> 购买项未确认：" + p.getProducts().toString());
                    } else {
                        PnLog.d(TAG, "购买项状态>> " + "购买项已确认。");
                    }
                }
                //根据订单状态进行操作
                Purchase p = purchases.get(0);
                // Only purchases.get(0) is handled below. With two purchases in one update, the
                // second one is logged by the loop above and not forwarded.
                int status = p.getPurchaseState();
                String orderId = p.getOrderId();
                PnLog.d(TAG, "购买项状态>> 处理购买项：" + p.getProducts().toString() + " 状态：" + status + "，是否确认：" + p.isAcknowledged() + " 订单号：" + orderId + " 是否执行购买：" + isPurchasing + "  有效负载：" + p.getDeveloperPayload());
                //购买成功-已付款
                if (status == Purchase.PurchaseState.PURCHASED) {
                    PnLog.d(TAG, "购买项状态>> " + "已付款。开始处理数据。");
                    // Stored before handlePurchase runs, so the listener can read the order id
                    // while it handles the purchase; consumeAsync's callback clears it later.
                    mPurchasingOrderId = orderId;
                    PnLog.d(TAG, "购买项状态>> 存储临时订单号:" + mPurchasingOrderId);
                    handlePurchase("购买项状态>> ", p);
                }

                // PENDING and UNSPECIFIED_STATE are only logged. The listener receives no call for
                // them, so the caller hears about such a purchase only through a later update.
                if (status == Purchase.PurchaseState.PENDING) {
                    PnLog.w(TAG, "购买项状态>> " + "待处理的购买（应用外）");
                }
                if (status == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    PnLog.w(TAG, "购买项状态>> " + "未指明状态");
                }
            }
        } else {
            // Each non-OK code picks a message code. showFailResetGame uses the restart-game text
            // and showFail the retry text, and both show only while isPurchasing is still true,
            // which it is until the end of this method.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                showFailResetGame("05");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                showFail("13");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                showFail("06");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                showFail("07");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                showFail("04");
            } else {
                PnLog.d(TAG, "购买项状态>> 未知的错误码: " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                showFailResetGame("15");
            }
            // Runs after the message for every non-OK code. It ends the client connection, so the
            // next request goes through startServiceConnection again, and it reports the raw
            // response code to the listener.
            invokeCancle(billingResult);

        }

        // Handle any other error codes.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && purchases != null) {
            // For non-OK results this loop only logs the error once per purchase, skipping null
            // entries and the static test product id.
            for (Purchase p : purchases) {
                if (p == null || p.getProducts().contains("android.test.purchased")) {
                    continue;
                }
                PnLog.e(TAG, "购买项状态>> 错误码：" + billingResult.getResponseCode() + "错误信息:" + billingResult.getDebugMessage());
            }
        }
        // Reached on every path except the early return for an empty OK result. After this,
        // showFail and showFailResetGame stop showing messages.
        isPurchasing = false;
        PnLog.d(TAG, "购买项状态>> " + "购买项处理完成。");
        PnLog.d(TAG, "----------------------------------");
    }

    /**
     * Handle a purchase result and report it to the listener
     */
    private void handlePurchase(String nowState, Purchase purchase) {
        // The purchase is null when an OK update carried no items; it is passed on to the listener
        // as null in that case.
        if (purchase != null) {
            PnLog.d(TAG, nowState + "订单ID: " + purchase.getOrderId());
        }

        if (mBillingUpdatesListener != null) {
            PnLog.d(TAG, nowState + "监听器回调...");

            mBillingUpdatesListener.onPurchaseUpdate(purchase);
        } else {
            PnLog.d(TAG, nowState + "监听器为空，不回调...");
        }
    }


    /**
     * Start a purchase flow
     * 充值入口
     * 重要函数-执行购买
     * 购买弹窗
     */
    public void initiatePurchaseFlow(final com.android.billingclient.api.ProductDetails product) {
        // product must be non-null, since toString is called before any check. The flow itself
        // runs inside a Runnable through executeServiceRequest, so it may run only after a
        // connection has been set up.
        PnLog.d(TAG, "开始执行购买流>> 商品信息:" + product.toString());
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // Only logs; the purchase flow continues whether or not Api.isSigned() returns
                // true.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "开始执行购买流>> 用户未登录，不应该看到此日志！");
                }
                PnLog.w(TAG, "开始执行购买流>> 执行Google购买弹框...");

                // For subscriptions the first offer's token is used. With two offers, only the one
                // at index 0 is ever bought. For one-time products the offer list is null, so the
                // token stays "".
                String offerToken = "";
                List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offerDetails = product.getSubscriptionOfferDetails();
                if (offerDetails != null && offerDetails.size() > 0) {
                    offerToken = offerDetails.get(0).getOfferToken();
                }

                BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(offerToken)
                        .build();

                List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
                products.add(params);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(products).build();
                // Set before the launch so that errors arriving in onPurchasesUpdated for this
                // flow show messages to the user.
                isPurchasing = true;

                // Launch the billing flow
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

                // The listener hears that the flow was launched as soon as launchBillingFlow
                // returns; the purchase result itself comes later through onPurchasesUpdated.
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.launchBillingFlow();
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Ends and nulls the client only when isReady() is true. A client that is not ready is kept
     * unchanged, so this method has no effect on it.
     */
    public void billingClientEndConnection() {
        PnLog.d(TAG, "*** 释放billingClient资源 ***");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * A one-shot switch. startServiceConnection turns it off on a timeout during a pending check,
     * and setBillingVailable can set it directly. queryProductDetailsAsync reads it, reports
     * SERVICE_TIMEOUT once and turns it back on.
     */
    private boolean isBillingVailable = true;

    public void setBillingVailable(boolean b) {
        isBillingVailable = b;
    }

    /**
     * 重要函数：
     * 查询商品项详细信息
     *
     * @param itemType       商品项类型。 可为subs（自动续订）或inapp（一次性）。
     * @param productid      商品ID。
     * @param queryListener **回调接口**。
     */
    public void queryProductDetailsAsync(final String itemType, final String productid, final ProductDetailsResponseListener queryListener) {
        // Queries one product of the given type and hands the library's result to queryListener
        // unchanged, failure codes included.
        PnLog.d(TAG, "*** 查询商品项详细信息 ***");
        // The short-circuit needs an updates listener. With no listener, the check falls through,
        // the query runs anyway, and the flag stays false.
        if (!isBillingVailable) {
            PnLog.w(TAG, "当前超时，状态不可用");
            if (mBillingUpdatesListener != null) {
                PnLog.w(TAG, "当前超时，状态不可用，返回-3");
                mBillingUpdatesListener.onBillingFailedStates(BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
                // Reset here so that only the one call that found the flag off skips the query;
                // the next call queries normally.
                isBillingVailable = true;
                return;
            }
        }
        Runnable queryRequest = new Runnable() {
            public void run() {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productid)
                        .setProductType(itemType)
                        .build();

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(product);

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                        PnLog.d(TAG, "查询商品项详细信息>> 查询结束，返回结果。");
                        // queryListener is called without a null check. It receives the raw
                        // library list, which may be null or empty.
                        queryListener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * @param skuList                任意数量的SKU
     * @param skuDetailsResponseListener 监听器，聚合后的SKU，无效或者出现问题时为null
     * @deprecated
     */
    @Deprecated
    public void queryWithProductIds(final List<String> skuList, final ISkuDetailsResponseListener skuDetailsResponseListener) {
        // A null or empty id list answers null at once on the calling thread, without touching the
        // billing client.
        if (skuList == null || skuList.size() == 0) {
            PnLog.e(TAG, "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            skuDetailsResponseListener.onSkuDetailsResponse(null);
            return;
        }
        PnLog.d(TAG, "查询充值项>>充值项ID列表:" + skuList.toString());

        Runnable querySkuDetailsAsyncRequest = new Runnable() {
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询充值项>>billingClient为null，监听器返回null,并提示重新游戏。");
                    showFailResetGame("11");
                    skuDetailsResponseListener.onSkuDetailsResponse(null);
                    return;
                }
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // In-app (INAPP) items are queried first; the subscription query follows from the
                // callback below, so the two never run in parallel.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                PnLog.d(TAG, "查询充值项>>查询消费项...");

                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // If the in-app query fails, only subscriptions can be returned: a
                        // non-empty subscription list goes to the listener, otherwise the HTML
                        // page is used as a fallback.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.w(TAG, "查询充值项>>消费项查询失败，开始查询订阅项");
                            querySubsWithProductIds(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> subsDetailList) {
                                    if (hasResponse(subsDetailList)) {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
                                        skuDetailsResponseListener.onSkuDetailsResponse(subsDetailList);
                                    } else {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，也未获得订阅项。执行页面查询...");
                                        openProductsHtml(skuList, skuDetailsResponseListener);
                                    }
                                }
                            });
                        } else {
                            // After a successful in-app query, subscriptions are still queried and
                            // merged. In-app [a] with subscriptions [b] gives [a, b]; an empty
                            // in-app list with [b] gives [b]; both empty opens the HTML page.
                            PnLog.d(TAG, "消费项查询结束，开始查询订阅项...");
                            querySubsWithProductIds(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> subsDetailList) {
                                    if (hasResponse(skuDetailsList)) {
                                        PnLog.d(TAG, "查询到消费项，消费项列表：" + skuDetailsList.toString());
                                        if (hasResponse(subsDetailList)) {
                                            PnLog.d(TAG, "查询到订阅项，订阅项列表：" + subsDetailList.toString());
                                            // Merges by adding to the list object the library
                                            // handed back, not to a copy.
                                            skuDetailsList.addAll(subsDetailList); // 聚合消费项和订阅项
                                        }
                                        PnLog.d(TAG, "返回列表: " + skuDetailsList.toString());
                                        skuDetailsResponseListener.onSkuDetailsResponse(skuDetailsList);
                                    } else if (hasResponse(subsDetailList)) {
                                        PnLog.d(TAG, "未查到消费项，只返回订阅项列表。");
                                        skuDetailsResponseListener.onSkuDetailsResponse(subsDetailList);
                                    } else {
                                        PnLog.w(TAG, "未查到消费项和订阅项。执行页面查询...");
                                        openProductsHtml(skuList, skuDetailsResponseListener);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };

        executeServiceRequest(querySkuDetailsAsyncRequest);
    }

    /**
     * 重要函数：
     *
     * 聚合「充值项」和「订阅项」。
     * 根据传入的productId列表，在Google BillingClient中查询ProductDetails列表。
     *
     * @param productIdList              任意数量的productId。
     * @param productDetailsResponseListener 监听器，聚合后的productDetails，无效或者出现问题时为null。
     */
    public void queryWithProductIds(final List<String> productIdList, final IProductDetailsResponseListener productDetailsResponseListener) {
        // Same flow as the SkuDetails overload, but for the ProductDetails API. The in-app result
        // is converted to the SDK's ProductDetails through ProductDetailsHelper before being
        // merged with the already-converted subscription list. A null or empty id list answers
        // null at once.
        if (productIdList == null || productIdList.size() == 0) {
            PnLog.e(TAG, "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            productDetailsResponseListener.onPnProductDetailsResponse(null);
            return;
        }
        PnLog.d(TAG, "查询充值项>>充值项ID列表:" + productIdList.toString());

        Runnable queryRequest = new Runnable() {
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询充值项>>billingClient为null，监听器返回null,并提示重新游戏。");
                    showFailResetGame("11");
                    productDetailsResponseListener.onPnProductDetailsResponse(null);
                    return;
                }
                PnLog.d(TAG, "查询充值项>>开始查询消费项...");

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // 向Products中添加项目
                for (String productId : productIdList) {
                    PnLog.d(TAG, "查询充值项>>productId:" + productId);

                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // If the in-app query fails, the outcome depends only on
                            // subscriptions: the subscription list if it has entries, otherwise
                            // the HTML fallback.
                            PnLog.w(TAG, "查询充值项>>消费项查询失败，开始查询订阅项");
                            querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                @Override
                                public void onPnProductDetailsResponse(List<ProductDetails> subsProductList) {
                                    if (hasResponse(subsProductList)) {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
                                        productDetailsResponseListener.onPnProductDetailsResponse(subsProductList);
                                    } else {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，也未获得订阅项。执行页面查询...");
                                        openProductsHtml(productIdList, productDetailsResponseListener);
                                    }
                                }
                            });
                        } else {
                            PnLog.d(TAG, "消费项查询结束，开始查询订阅项...");
                            querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                @Override
                                public void onPnProductDetailsResponse(List<ProductDetails> subsProductList) {
                                    // productDetailsList here is the in-app result captured from
                                    // the outer callback; it is converted only when it has
                                    // entries, so an empty in-app result never reaches
                                    // ProductDetailsHelper.
                                    if (hasResponse(productDetailsList)) {
                                        //将BillingClient原生的productDetailsList转换为本SDK定义的pnProductDetailsList
                                        List<ProductDetails> pnProductDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(productDetailsList);
                                        PnLog.d(TAG, "查询到消费项，消费项列表：" + pnProductDetailsList.toString());
                                        if (hasResponse(subsProductList)) {
                                            PnLog.d(TAG, "查询到订阅项，订阅项列表：" + subsProductList.toString());
                                            // Example: ids [x, y], where x is in-app and y a
                                            // subscription, give a list with x first and then y.
                                            pnProductDetailsList.addAll(subsProductList); // 聚合消费项和订阅项
                                        }
                                        PnLog.d(TAG, "返回列表: " + pnProductDetailsList.toString());
                                        productDetailsResponseListener.onPnProductDetailsResponse(pnProductDetailsList);
                                    } else if (hasResponse(subsProductList)) {
                                        PnLog.d(TAG, "未查到消费项，只返回订阅项列表。");
                                        productDetailsResponseListener.onPnProductDetailsResponse(subsProductList);
                                    } else {
                                        PnLog.w(TAG, "未查到消费项和订阅项。执行页面查询...");
                                        openProductsHtml(productIdList, productDetailsResponseListener);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }


    /**
     * 重要函数：
     * 执行订阅查询。 根据传入的productId列表，查询并返回订阅项列表。
     *
     * @param productIdList   任意数量的productId。
     * @param skuDetailsResponseListener 监听器，订阅项列表，无效或者出现问题时为null
     */
    @Deprecated
    private void querySubsWithProductIds(final List<String> productIdList, final ISkuDetailsResponseListener skuDetailsResponseListener) {
        // Answers null when the client is null or the query fails. Otherwise it passes on the
        // library's list, which may be empty.
        PnLog.d(TAG, "**** 查询传入商品列表是否包含订阅项 ****");
        Runnable querySubscriptionAsync = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询订阅项>> billingClient was null " + " -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    skuDetailsResponseListener.onSkuDetailsResponse(null);
                    return;
                }
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // The same ids are reused with the SUBS type; ids that belong to in-app items are
                // simply not matched here.
                params.setSkusList(productIdList).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.e(TAG, "查询订阅项>> 查询失败。");
                            skuDetailsResponseListener.onSkuDetailsResponse(null);
                            return;
                        }
                        skuDetailsResponseListener.onSkuDetailsResponse(skuDetails);
                    }
                });
            }
        };

        executeServiceRequest(querySubscriptionAsync);
    }

    /**
     * 重要函数：
     * 执行订阅查询。 根据传入的productId列表，查询并返回订阅项列表。
     *
     * @param productIdList   任意数量的productId。
     * @param pnProductDetailsListner 监听器，聚合后的productDetails列表，无效或者出现问题时为null
     */
    private void querySubsWithProductIds(final List<String> productIdList, final IProductDetailsResponseListener pnProductDetailsListner) {
        // Answers null when the client is null or the query fails. Otherwise it passes on the
        // converted list, which may be empty; callers treat empty and null alike through
        // hasResponse.
        PnLog.d(TAG, "**** 查询传入充值项列表是否包含订阅项 ****");
        Runnable querySubscriptionAsync = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询订阅项>> billingClient was null " + " -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    pnProductDetailsListner.onPnProductDetailsResponse(null);
                    return;
                }
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // 向Products中添加项目
                for (final String productId : productIdList) {
                    PnLog.d(TAG, "查询订阅项>> productId:" + productId);
                    final QueryProductDetailsParams.Product product =
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build();
                    productList.add(product);

                }
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    PnLog.e(TAG, "查询订阅项>> 查询失败。");
                                    pnProductDetailsListner.onPnProductDetailsResponse(null);
                                    return;
                                }
                                //将BillingClient原生的productDetailsList转换为本SDK定义的pnProductDetailsList
                                List<ProductDetails> pnProductDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(productDetailsList);

                                // An empty result is only logged and still forwarded, so the
                                // caller decides whether to fall back to the HTML page.
                                if (pnProductDetailsList == null || pnProductDetailsList.isEmpty()) {
                                    PnLog.w(TAG, "查询订阅项>> 未查询到订阅项。");
                                }
                                pnProductDetailsListner.onPnProductDetailsResponse(pnProductDetailsList);
                            }
                        }
                );
            }
        };

        executeServiceRequest(querySubscriptionAsync);
    }

    /**
     * 判断列表中是否有内容。
     *
     * @param list 原生商品项详细信息列表
     * @return 是否有内容，true为有，false为无。
     */
    private boolean hasResponse(List list) {
        // Null and empty count as no response; both lead the query methods into the next fallback.
        return (list != null && !list.isEmpty());
    }


    /**
     * 重要函数：
     * 打开 充值内容列表 html页面
     */
    private void openProductsHtml(final List<String> productIdsList, final IProductDetailsResponseListener pnProductDetailsllistener) {
        // The last fallback for product lookup. On the main thread it builds a WebView on the
        // application context and loads a bundled page. onPageData hands the page the ids as JSON,
        // and onPnProductList sends the page's answer to the listener. Example: ids [x, y] become
        // {"productIdentifiers":["x","y"]}.
        PnLog.d(TAG, "openProductsHtml()");

        // WebView objects must be created and used on the UI thread, so all page setup is posted
        // through JsUtils.executeMain.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                final PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {

                    @Override
                    public void onPageData() {
                        JSONArray jsonArray = new JSONArray();
                        // A null or empty id list still produces a valid object, with an empty
                        // productIdentifiers array.
                        if (productIdsList != null && !productIdsList.isEmpty()) {
                            PnLog.d(TAG, "skuList: " + productIdsList.toString());
                            for (int i = 0; i < productIdsList.size(); i++) {
                                jsonArray.put(productIdsList.get(i));
                            }
                        } else {
                            PnLog.d(TAG, "skuList isEmpty");
                        }

                        JSONObject jsonObject = new JSONObject();
                        // If building the JSON throws, the page receives "" as its data.
                        String jsonStr = "";
                        try {
                            jsonObject.put("productIdentifiers", jsonArray);
                            jsonStr = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        this.setPageData(jsonStr);
                    }

                    /**
                     * 重要函数
                     * 在调用JS中的Products方法后，在原生代码中接受js返回的充值项结果，并向充值发起方返回结果
                     * @param productDetailsList 返回的充值项列表
                     */
                    @Override
                    public void onPnProductList(List<ProductDetails> productDetailsList) {
                        // The superclass handler runs first; the product list is then returned to
                        // whoever started the lookup, if a listener was given.
                        super.onPnProductList(productDetailsList);
                        //返回购买项
                        if (pnProductDetailsllistener != null) {
                            pnProductDetailsllistener.onPnProductDetailsResponse(productDetailsList);
                        }
                    }
                };

                JsApi jsApi = new JsApi(pnWebView, null);
                // The page reaches JsApi under the name AlraLorNative. Renaming it on one side only
                // breaks the link between page and native code.
                pnWebView.addJavascriptInterface(jsApi, "AlraLorNative");

                // Loaded from the app's bundled assets, so this fallback needs no network access
                // to load the page itself.
                String productsURL = "file:///android_asset/alralor/ui/assets/html/pages/products.html";
                pnWebView.loadUrl(productsURL);
            }
        });
    }

    /**
     * 重要函数：
     * 打开 充值内容列表 html页面
     *
     * @deprecated
     */
    @Deprecated
    private void openProductsHtml(final List<String> productIdsList, final ISkuDetailsResponseListener skuDetailsListener) {
        // Same page and same JSON input as the ProductDetails overload; the page's answer comes
        // back through onSkuDetailsList and goes to the SkuDetails listener.
        PnLog.d(TAG, "openProductsHtml()");

        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                final PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {

                    @Override
                    public void onPageData() {
                        JSONArray jsonArray = new JSONArray();
                        if (productIdsList != null && !productIdsList.isEmpty()) {
                            PnLog.d(TAG, "skuList: " + productIdsList.toString());
                            for (int i = 0; i < productIdsList.size(); i++) {
                                jsonArray.put(productIdsList.get(i));
                            }
                        } else {
                            PnLog.d(TAG, "skuList isEmpty");
                        }

                        JSONObject jsonObject = new JSONObject();
                        String jsonStr = "";
                        try {
                            jsonObject.put("productIdentifiers", jsonArray);
                            jsonStr = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        this.setPageData(jsonStr);
                    }

                    /**
                     * 重要函数
                     * 在调用JS中的Products方法后，在原生代码中接受js返回的充值项结果，并向充值发起方返回结果
                     */
                    @Override
                    public void onSkuDetailsList(List<SkuDetails> skuDetails) {
                        super.onSkuDetailsList(skuDetails);
                        //返回购买项
                        if (skuDetailsListener != null) {
                            skuDetailsListener.onSkuDetailsResponse(skuDetails);
                        }
                    }
                };

                JsApi jsApi = new JsApi(pnWebView, null);
                // The page is exposed under the same interface name as in the other overload, so
                // one products page serves both.
                pnWebView.addJavascriptInterface(jsApi, "AlraLorNative");

                String productsURL = "file:///android_asset/alralor/ui/assets/html/pages/products.html";
                pnWebView.loadUrl(productsURL);
            }
        });
    }

    /***
     * 重要函数：
     * 异步执行消费，当执行结束时，通知监听器。
     *
     * @param purchasetoken
     * @param transactionId
     */
    public void consumeAsync(final String purchasetoken, String transactionId) {
        // Consumes the purchase with the given token through executeServiceRequest; transactionId
        // is only logged. The callback clears mPurchasingOrderId and then reports the token and
        // the response code to the listener.
        PnLog.v(TAG, "*** 执行消费 *** ");
        PnLog.d(TAG, "执行消费>>purchaseToken: " + purchasetoken + " transactionid：" + transactionId);
        // 回调接口。监听消费是否执行结束。
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                PnLog.d(TAG, "执行消费>>消费结果：" + billingResult.getResponseCode() + " purchaseToken: " + purchaseToken);
                PnLog.d(TAG, "消费执行结束>>清空临时订单号: " + mPurchasingOrderId);
                // Cleared on every response code, success or failure, so after any consume attempt
                // no order id is held.
                mPurchasingOrderId = "";
                //监听器，充值结束处理
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };

        Runnable consumeAsyncRequest = new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行消费>>开始执行消费...");

                // Only the purchase token identifies the purchase to be consumed.
                ConsumeParams.Builder cBuilder = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                ConsumeParams cParams = cBuilder.build();
                //由于是异步执行的，所以onConsumeListener不是即时执行的。而是在执行结束后执行。
                mBillingClient.consumeAsync(cParams, onConsumeListener);

            }
        };

        executeServiceRequest(consumeAsyncRequest);
    }

    /**
     * Callback for acknowledgePurchase; it carries no result, so the caller learns only that the
     * attempt finished.
     */
    public interface IAcknowledgePurchaseListener {
        void onAcknowledged();
    }

    /**
     * 重要函数：
     * 执行确认购买项。 当购买结束时，需要执行确认。
     *
     * @param purchaseToken
     */
    public void acknowledgePurchase(String purchaseToken, final IAcknowledgePurchaseListener listener) {
        // Calls the client directly, without executeServiceRequest, so it relies on an earlier
        // request having connected the client. listener must be non-null and is called on every
        // response code; the code is only logged.
        PnLog.d(TAG, "**** 确认购买项 ****");

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                PnLog.d(TAG, "确认购买>>结果: " + billingResult.getResponseCode());
                listener.onAcknowledged();
            }
        });
    }

    /**
     * 重要函数：
     * 此函数用于「执行购买」和「消费」的前置。
     *
     * @param executeOnSuccess 任务（需要在BillingService启动后执行的任务）
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Opens the billing connection and, on success, runs executeOnSuccess inside the setup
        // callback. On failure it shows a message chosen by the code, ends the connection and
        // reports the code through invokeCancle.
        PnLog.d(TAG, "**** 启动BillingClient ****");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The BillingClient is setup successfully.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.w(TAG, "启动BillingClient>>  billing设置成功,执行任务...");
                    // A successful setup ends any pending-transaction check mode, so a later
                    // timeout is not treated as a pending-check timeout.
                    if (isPendingTransaction) {
                        isPendingTransaction = false;
                    }
                    // The task runs inside the setup callback. On a failed setup it runs only
                    // when no updates listener hears the failure (see below).
                    executeOnSuccess.run(); //执行购买或者消费的任务
                } else {
                    // Each failure code gets its own handling below, and all of them then go to
                    // invokeCancle.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        PnLog.e(TAG, "启动BillingClient>>  Client is already in the process of connecting to billing service " + ", 稍后再试!");
                        showFail("08");
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e(TAG, "启动BillingClient>>  billingClient已经关闭 " + ",稍后再试！");
                        try {
                            // Ends the connection only if the client reports ready; any exception
                            // from this step changes the message to the restart-game one.
                            billingClientEndConnection();
                            PnLog.w(TAG, "启动BillingClient>>  已经销毁billingClient,重新执行购买时会重新实例billingClient。");
                            showFail("09");
                        } catch (Exception e) {
                            PnLog.e(TAG, "启动BillingClient>>  发生严重错误，需要重启游戏才能继续充值");
                            e.printStackTrace();
                            showFailResetGame("11");
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                        PnLog.e(TAG, "启动BillingClient>>  超时不可用，检查网络，稍后再试。");
                        // Only a timeout during a pending-transaction check disables the next
                        // product query; other timeouts are logged and reported through
                        // invokeCancle only.
                        if (isPendingTransaction) {
                            PnLog.d(TAG, "执行掉单查询时，发现超时不可用");
                            isBillingVailable = false;
                            isPendingTransaction = false;
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        PnLog.e(TAG, "启动BillingClient>>  请检查Play商店应用是否需要更新、检查Google play 服务、"
                                + "是否设置Google账户、国家地区、企业用户是否已禁止用户进行购买、"
                                + "Google Play 无法通过用户的付款方式收费" + "...");
                        // Note that this message code is longer than the others passed to
                        // showFail.
                        showFail("03-BILLING_UNAVAILABLE");
                    } else {
                        PnLog.e(TAG, "启动BillingClient>>  未知错误，稍后再试！code:" + billingResult.getResponseCode());
                    }
                    invokeCancle(billingResult);
                    // With no updates listener, the task's own listener hears the failure: the
                    // unconnected client answers its call with SERVICE_DISCONNECTED.
                    if (mBillingUpdatesListener == null) {
                        executeOnSuccess.run();
                    }
                }
            }


            @Override
            public void onBillingServiceDisconnected() {
                // A drop after setup only tells the listener that setup is over with false; the
                // task is not run again and no reconnect is started here.
                PnLog.e(TAG, "启动BillingClient>>  onBillingServiceDisconnected()");
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
        });
    }

    /**
     * 重要函数：
     * 注释:服务，如果可用继续执行任务，如果不可用则重连。
     *
     * @param runnable 任务
     */
    private void executeServiceRequest(Runnable runnable) {
        // Each call made while the client is not ready starts its own connection attempt, and each
        // task waits for its own setup callback.
        if (mBillingClient.isReady()) {
            PnLog.d(TAG, "执行任务>>  billingClient立即执行!");
            runnable.run();
        } else {
            PnLog.w(TAG, "执行任务>>  billingClient开始连接并执行任务...");
            startServiceConnection(runnable);
        }
    }

    /***
     * 正在执行购买时，提示用户重新点击充值。
     * **/
    private void showFail(String code) {
        // Shows the retry message with the code only during a purchase flow; outside one, failures
        // are not shown to the user.
        if (isPurchasing) {
            PnLog.e(TAG, "*** 提示重新点击充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO_RETRY", code);
        }
    }

    /***
     * 正在执行购买时，提示用户重启游戏后充值。
     * **/
    private void showFailResetGame(String code) {
        // Like showFail, but uses the ERROR_INFO text key, the message that asks for a game
        // restart.
        if (isPurchasing) {
            PnLog.e(TAG, "*** 提示重启游戏后充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO", code);
        }
    }


    /**
     * 执行billingResult的错误监听器。
     *
     * @param billingResult 停止创建billingClient连接的错误结果
     */
    private void invokeCancle(BillingResult billingResult) {

        // The connection is ended before the listener is told, so a listener that starts a new
        // request finds the client not ready and reconnects.
        if (billingResult == null) {
            PnLog.e(TAG, "billingResult为null，不应该看到此日志！");
            return;
        }
        billingClientEndConnection();
        if (mBillingUpdatesListener != null) {
            int errorCode = billingResult.getResponseCode();
            PnLog.e(TAG, "Billing任务失败,监听回调...code:" + errorCode);
            mBillingUpdatesListener.onBillingFailedStates(errorCode);
        }
    }

    /***
     *
     * 重要函数：
     * 查询指定的订阅项是否存在并有效。
     *
     * @param subscriptionId 订阅项ID
     * @param listener 监听器
     */
    public void querySubscription(final String subscriptionId, final ISpeificPurchaseListener listener) {
        // Queries all subscription purchases and looks for acknowledged ones that contain
        // subscriptionId. The listener receives null when there is no match, when the query fails
        // or when the client is null.
        PnLog.d(TAG, "**** 查询指定的订阅项是否存在并有效 **** ");
        Runnable svr = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询指定的订阅项>>billingClient was null " + " -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.d(TAG, "查询指定的订阅项>>开始查询指定的订阅项...");
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Purchase mSubsPurchase = null;
                            // On OK the list is iterated without a null check; null entries inside
                            // it are skipped.
                            for (Purchase curPurchase : list) {
                                if (curPurchase == null) {
                                    PnLog.d(TAG, "查询指定的订阅项>>purchase is null, continue");
                                    continue;
                                }
                                if (curPurchase.getProducts().contains(subscriptionId)) {
                                    PnLog.d(TAG, "查询指定的订阅项>>查询到指定的订阅项："
                                            + curPurchase.getProducts().toString()
                                            + "  是否确认：" + curPurchase.isAcknowledged());
                                    // Unacknowledged matches are logged and ignored. With several
                                    // acknowledged matches, the last one in the list is returned.
                                    if (curPurchase.isAcknowledged()) {
                                        mSubsPurchase = curPurchase;
                                    }
                                }
                            }
                            if (listener != null) {
                                if (mSubsPurchase != null) {
                                    PnLog.d(TAG, "查询指定的订阅项>>返回指定的有效订阅项: " + mSubsPurchase.getOriginalJson());
                                } else {
                                    PnLog.d(TAG, "查询指定的订阅项>>没有查询到指定的有效订阅项");
                                }
                                listener.onPurchaseResponse(mSubsPurchase);
                            }
                        } else {
                            PnLog.w(TAG, "查询指定的订阅项>>查询失败，code：" + billingResult.getResponseCode());
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                        }
                    }
                });
            }
        };
        executeServiceRequest(svr);
    }

    /**
     * 重要函数：
     * 查询 订阅项 中是否有有效的项。
     *
     * @param listener
     */
    public void querySubscriptions(final IPurchaseResponseListener listener) {
        // Returns every acknowledged subscription purchase. Example: three purchases with one
        // unacknowledged give a list of two. If all are unacknowledged, the result is an empty
        // list, not null. A failed query or an empty list gives null.
        PnLog.d(TAG, "**** 查询所有有效的订阅项 ****");

        Runnable svr = new Runnable() {
            @Override
            public void run() {

                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询有效订阅项>> billingClient was null " + " -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.d(TAG, "查询有效订阅项>> 开始查询有效的订阅项...");
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.d(TAG, "查询有效订阅项>> 查询订阅项失败，result code：" + billingResult.getResponseCode());
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                            return;
                        }
                        // An empty result is reported as null, unlike the all-unacknowledged case
                        // below, which gives an empty list.
                        if (list.size() == 0) {
                            PnLog.d(TAG, "查询有效订阅项>> 未查到有效订阅项。");
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                            return;
                        }


                        List<Purchase> validPurchases = new ArrayList<>();
                        for (Purchase curPurchase : list) {
                            if (curPurchase == null) {
                                PnLog.d(TAG, "查询有效订阅项>> purchase is null, continue");
                                continue;
                            }

                            // Unacknowledged subscriptions are left out here;
                            // queryUnacknowlegePurchase is the method that collects them.
                            if (curPurchase.isAcknowledged()) {
                                PnLog.d(TAG, "查询有效订阅项>> 有效订阅：" + curPurchase.getProducts().toString());
                                validPurchases.add(curPurchase);
                            } else {
                                PnLog.w(TAG, "查询有效订阅项>> 未确认的订阅(掉单)：" + curPurchase.getProducts().toString());
                            }
                        }
                        if (listener != null) {
                            PnLog.d(TAG, "查询有效订阅项>> 返回有效的订阅项。数量: " + validPurchases.size());
                            listener.onPurchaseResponse(validPurchases);
                        }
                    }
                });
            }
        };

        executeServiceRequest(svr);
    }


    /**
     * 重要逻辑：
     * 查询未消费的消费项和未确认的订阅项，合并后返回给监听器；没有时返回null。
     *
     * @param consumePurchaseResponseListener
     */
    public void queryUnacknowlegePurchase(final IPurchaseResponseListener consumePurchaseResponseListener) {
        // Runs two queries in a chain: in-app purchases first, then subscriptions from inside the
        // first callback. It merges all in-app purchases with the unacknowledged subscriptions. If
        // the client is null, it shows the restart message and the listener is never called.
        PnLog.d(TAG, "**** 查询未确认的购买项 ****");

        Runnable qeuryUnAkPurchaseReq = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询未确认的购买项>> billingClient was null " + " -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    return;
                }

                PnLog.d(TAG, "查询未确认的购买项>> 开始查询未消费的消费项...");
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        PnLog.d(TAG, "查询未确认的购买项>> 返回消费项结果，code：" + billingResult.getResponseCode());

                        // Captured by the subscription callback, so the merged list is built only
                        // after both queries have answered.
                        List<Purchase> unAkInapp = new ArrayList<>();
                        // 处理未消费的消费项
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                list.size() > 0) {
                            PnLog.d(TAG, "查询未确认的购买项>> 未消费的消费项。size:" + list.size());
                            // Every in-app purchase the query returns is added, with no
                            // acknowledgment filter. A failed in-app query adds nothing but still
                            // goes on to query subscriptions.
                            unAkInapp.addAll(list);
                        }
                        //处理未确认的订阅项
                        PnLog.d(TAG, "查询未确认的购买项>> 开始查询未确认的订阅项...");
                        QueryPurchasesParams paramsSub = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        mBillingClient.queryPurchasesAsync(paramsSub, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                PnLog.d(TAG, "查询未确认的购买项>> 返回订阅项结果，code：" + billingResult.getResponseCode());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        list.size() > 0) {
                                    List<Purchase> unAkSubs = new ArrayList<>();
                                    for (Purchase purchase : list) {
                                        // Subscriptions, unlike in-app items, are kept only when
                                        // not yet acknowledged. Example: two in-app purchases plus
                                        // one unacknowledged subscription give three items.
                                        if (!purchase.isAcknowledged()) {
                                            unAkSubs.add(purchase);
                                            PnLog.w(TAG, "查询未确认的购买项>> 未确认的订阅项：" + purchase.getProducts().toString());
                                        }
                                    }
                                    if (unAkSubs.size() > 0) {
                                        PnLog.w(TAG, "查询未确认的购买项>> 未确认的订阅项,size:" + unAkSubs.size());
                                        unAkInapp.addAll(unAkSubs);
                                    }
                                }
                                // An empty merge is reported as null rather than as an empty list.
                                // The listener is called without a null check.
                                if (unAkInapp.size() > 0) {
                                    PnLog.d(TAG, "查询未确认的购买项>> 返回未确认的购买项。数量: " + unAkInapp.size());
                                    consumePurchaseResponseListener.onPurchaseResponse(unAkInapp);
                                } else {
                                    PnLog.d(TAG, "查询未确认的购买项>> 没有查到未消费的消费项和未确认的订阅项");
                                    consumePurchaseResponseListener.onPurchaseResponse(null);
                                }
                            }
                        });
                    }
                });
            }
        };

        executeServiceRequest(qeuryUnAkPurchaseReq);
    }
}
