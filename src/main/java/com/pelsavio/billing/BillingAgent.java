/*
 * Wraps one static Google Play Billing client used for connection setup, purchases, product
 * lookups and consumption of one-time purchases. initIAP connects and, once setup succeeds,
 * reports billing support and optionally reloads owned subscriptions; performPurchase launches a
 * billing flow and sets isPurchasing, which gates the purchases-updated listener so only flows
 * started here are handled. A successful purchase creates a license, and a completed
 * non-auto-renewing purchase is kept in sUnconsumedPurchaseMap by order ID, queued in
 * sConsumingPurchaseList for consumption and removed when consumption succeeds. Per-type "IAP
 * completed" flags are cleared when a purchase starts and set again when its work is done.
 * Callbacks check billingClient for null, which finalizeIAP sets.
 */
package com.pelsavio.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingAgent {
    private static final String TAG = "BillingAgent";
    /**
     * Purchases awaiting consumption, keyed by order ID; a second purchase with the same order ID
     * replaces the first. Its emptiness decides whether the INAPP completed flag may be set.
     */
    private static final Map<String, Purchase> sUnconsumedPurchaseMap = new HashMap<>();
    /**
     * Purchases whose consume requests have not yet been issued; cleared only after every queued
     * request was sent without an exception.
     */
    private static final List<Purchase> sConsumingPurchaseList = new ArrayList<>();
    private static BillingClient billingClient;
    private static boolean isOOT;
    private static int showCount;
    /**
     * Set only when launchBillingFlow returns OK and reset by the purchases-updated listener, so
     * updates that arrive without a flow started here are ignored.
     */
    private static boolean isPurchasing;
    /**
     * Overwritten by every setup result, including OK, so the getters report the most recent
     * connection attempt.
     */
    private static int billErrorCode = BillingClient.BillingResponseCode.OK;
    private static String billErrorMessage;
    /**
     * Kept in a field because the setup callback that reads it runs later, after initIAP has
     * returned.
     */
    private static boolean sCheckForRestart;

    public static String getGlobalBillingErrorMsg() {
        return billErrorMessage;
    }

    public static int getGlobalBillingErrorCode() {
        return billErrorCode;
    }

    /**
     * Creates the billing client and starts connecting to the billing service.
     * Skipped when a client already exists, unless initialization is forced.
     *
     * @param checkForRestart whether to query owned subscriptions once setup succeeds
     * @param forceInit       re-create the client even if one already exists
     */
    public static synchronized void initIAP(boolean checkForRestart, boolean forceInit) {
        if (null != billingClient && !forceInit) {
            Log.d(TAG, "IAP has already been init.");
            return;
        }

        sCheckForRestart = checkForRestart;
        Context context = (Context) Global.get(AppKeys.KeyAppContext);

        Log.d(TAG, "Creating IAP helper.");
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    // The flag is cleared before handling, so a second update for the same flow is
                    // dropped.
                    if (!isPurchasing) {
                        return;
                    }
                    isPurchasing = false;

                    // A null or empty list counts as a failed payment and is reported with the
                    // selected product and the counters stored by performPurchase.
                    if (list == null || list.isEmpty()) {
                        // Handle error
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("trial", TMPWPApplication.isTrail);
                        bundle.putInt("error_code", billingResult.getResponseCode());
                        bundle.putString("error_msg", billingResult.getDebugMessage());
                        bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                        bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                        bundle.putInt("show_count", showCount);
                        bundle.putBoolean("oot", isOOT);
                        EventHelper.getInstanse().sendEvent("EV_Purchase_SkuPayFail", bundle);
                        Log.d(TAG, billingResult.getDebugMessage());
                    } else if (!SharedFileControl.isIapCompleted(BillingClient.ProductType.SUBS)
                            || !SharedFileControl.isIapCompleted(BillingClient.ProductType.INAPP)) {
                        Log.d("onPurchasesUpdated code : " + billingResult.getResponseCode());
                        Log.d("onPurchasesUpdated message : " + billingResult.getDebugMessage());
                        onIabPurchaseFinished(billingResult, list.get(0));
                    }
                }).build();
        //  Start the setup. This method is asynchronous, and the specified listener will be called once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "IAP Setup finished.");
                // Recorded before the OK check so failures and successes alike reach
                // getGlobalBillingErrorCode and getGlobalBillingErrorMessage.
                billErrorCode = billingResult.getResponseCode();
                billErrorMessage = billingResult.getDebugMessage();

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    complain("Problem setting up in-app billing: " + billingResult.getDebugMessage());

                    // Billing being unavailable on the device is reported separately from every
                    // other setup failure.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        ResponseHandler.unSupportBilling();
                    } else {
                        ResponseHandler.serviceUnreach();
                    }
                    return;
                }

                // finalizeIAP may have cleared the client while setup was still in progress.
                if (null == billingClient) { // if the billing client has been disposed of
                    ResponseHandler.noService2Bind();
                    return;
                }

                ResponseHandler.supportBilling();
                // Hooray, IAB is fully set up.
                Log.d(TAG, "Setup successful.");
                // Only subscription purchases are reloaded here; one-time purchases are not
                // queried.
                if (sCheckForRestart) {
                    Log.d(TAG, "Querying inventory.");
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

                    billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResultRst, purchaseList) -> {
                        onQueryInventoryFinished(billingResultRst, purchaseList);
                    });
                }
            }
        });
        Log.d(TAG, "IAP Starting setup.");
    }

    /**
     * For each owned purchase: records it, asks for consumption (skipped when auto-renewing) and
     * creates a license unless it is an auto-renewing subscription whose SUBS flag is already set.
     * Then updates both completed flags: SUBS is always set, INAPP only if nothing remains in the
     * map.
     */
    private static void onQueryInventoryFinished(BillingResult result, List<Purchase> purchaseList) {
        Log.d(TAG, "Query inventory finished.");
        // Have we been disposed of in the meantime? If so, quit.
        if (billingClient == null) {
            Log.d(TAG, "IabHelper is diposed onQueryInventoryFinished");
            return;
        }

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            complain("Failed to query inventory: " + result.getResponseCode());
            return;
        }

        // A null list is only logged; the null check below skips the loop, so the completed flags
        // are still updated.
        if (purchaseList == null) {
            Log.d(TAG, "purchaseList is null, return");
        }

        Log.d(TAG, "Query inventory was successful.");
        if (purchaseList != null) {
            for (Purchase p : purchaseList) {
                Log.d(TAG, "Owned purchased: " + p);
                // record the caught purchase
                sUnconsumedPurchaseMap.put(p.getOrderId(), p);

                consumePurchaseByOrderID(p.getOrderId());

                if (p.isAutoRenewing() && SharedFileControl.isIapCompleted(BillingClient.ProductType.SUBS)) {
                    Log.d(TAG, "The subscription has already been completed.");
                } else {
                    setLicenseByPurchase(p);
                    saveUnconsumedPurchase(p);
                }
            }
        }

        updateIapCompletedFlag(BillingClient.ProductType.SUBS);
        updateIapCompletedFlag(BillingClient.ProductType.INAPP);
        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    }

    /**
     * Once the client is null, each callback that checks it returns early instead of acting; an
     * exception from endConnection is printed and swallowed.
     */
    public static synchronized void finalizeIAP() {
        try {
            if (null != billingClient) {
                Log.d(TAG, "finalizeIAP.");
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAllIapCompleted() {
        return SharedFileControl.isIapCompleted(BillingClient.ProductType.INAPP)
                && SharedFileControl.isIapCompleted(BillingClient.ProductType.SUBS);
    }

    /**
     * Does nothing when no client exists. Records the analytics values later read by the purchase
     * listeners and clears the completed flag for the product type before launching the flow.
     */
    public static void performPurchase(Activity activity, ProductDetails productDetails, boolean isOOT, int showCount) {
        if (null != billingClient) {
            Log.d(TAG, "Performing purchase: " + productDetails.getProductId() + ", type: " + productDetails.getProductType());
            BillingAgent.isOOT = isOOT;
            BillingAgent.showCount = showCount;
            // Iap is in process.
            SharedFileControl.setIapCompleted(productDetails.getProductType(), false);
            try {
                String offerToken = "";
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                // The first subscription offer is used; one-time products have no offers, so the
                // token stays empty and is not passed on.
                if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                    offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();
                }
                Log.d(TAG, "offerToken: " + offerToken);

                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

                if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                    productDetailsParamsBuilder.setOfferToken(offerToken);
                }

                List<BillingFlowParams.ProductDetailsParams> paramsList = Collections.singletonList(productDetailsParamsBuilder.build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(paramsList)
                        .build();

                BillingResult response = billingClient.launchBillingFlow(activity, billingFlowParams);
                // Any other response leaves isPurchasing false, so no purchase update from this
                // attempt is handled.
                if (BillingClient.BillingResponseCode.OK == response.getResponseCode()) {
                    isPurchasing = true;
                } else {
                    Log.d(TAG, "performPurchase, response: " + response);
                    Toast.makeText(activity.getApplicationContext(), R.string.in_app_billing_service_unreach_msg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // An exception from building the parameters or launching the flow shows the same
                // message as a rejected launch.
                Toast.makeText(activity, R.string.in_app_billing_service_unreach_msg, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Another iap task is running, please try later", e);
            }
        }
    }

    /**
     * Queues the unconsumed, non-auto-renewing purchase with the given order ID for consumption.
     *
     * @param orderID - the order ID of the purchase to consume
     */
    public static void consumePurchaseByOrderID(String orderID) {
        Log.e(TAG, " consumePurchaseByOrderID! " + orderID);
        Purchase purchase = null;
        // The map lock is held only for the lookup; the queue has its own lock.
        synchronized (sUnconsumedPurchaseMap) {
            purchase = sUnconsumedPurchaseMap.get(orderID);
        }
        // Consumption needs a live client, a recorded purchase and a one-time purchase; otherwise
        // the first failing condition is logged and nothing is queued.
        if (null != billingClient && (null != purchase) && !purchase.isAutoRenewing()) {
            synchronized (sConsumingPurchaseList) {
                sConsumingPurchaseList.add(purchase);
            }
            // Sends every queued request, including ones left over from an earlier failed batch.
            retryPendingConsumeAsyncTasks();
        } else {
            if (null == billingClient) {
                Log.e(TAG, " sHelper is null ");
            } else if (null == purchase) {
                Log.e(TAG, " purchase is null ");
            } else if (purchase.isAutoRenewing()) {
                Log.e(TAG, " purchase is isAutoRenewing ");
            }
        }
    }

    /**
     * Looks up each ID as a subscription and, if queryInApp is set, also as a one-time product,
     * then merges both async answers into one callback. A null or empty ID list reports ERROR with
     * an empty list at once.
     */
    public static void queryProductDetails(List<String> productList, boolean queryInApp, ProductDetailsResponseListener mListener) {
        if (productList == null || productList.isEmpty()) {
            mListener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), new ArrayList<>());
            return;
        }

        List<QueryProductDetailsParams.Product> productSubsList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> productInAppList = new ArrayList<>();

        // 收集最终结果
        final List<ProductDetails> finalProductDetails = new ArrayList<>();

        // 构建查询参数
        for (String productId : productList) {
            productSubsList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            if (queryInApp) {
                productInAppList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
        }

        // 计数器用于跟踪异步请求完成情况
        final AtomicInteger completedQueries = new AtomicInteger(0);
        // The ID list is non-empty here, so this is 1, or 2 when queryInApp is set; for three IDs
        // with queryInApp set, two queries run and OK is reported after the second one succeeds.
        final int totalQueries = (productSubsList.isEmpty() ? 0 : 1) + (queryInApp && !productInAppList.isEmpty() ? 1 : 0);

        // 定义回调来处理每个异步请求的结果
        ProductDetailsResponseListener internalListener = (billingResult, productDetailsList) -> {
            // A failed query reports its own result at once without counting as complete, so the
            // merged OK result is then never delivered; if both fail, the caller is notified
            // twice.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                finalProductDetails.addAll(productDetailsList);
            } else {
                // 即使一个请求失败也要通知原始监听器
                mListener.onProductDetailsResponse(billingResult, new ArrayList<>());
                return;
            }

            // 检查是否所有请求都已完成
            if (completedQueries.incrementAndGet() == totalQueries) {
                // 所有请求都完成了，通知原始监听器
                mListener.onProductDetailsResponse(
                        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                        finalProductDetails);
            }
        };

        // 查询订阅类型的产品（如果列表不为空）
        if (!productSubsList.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productSubsList)
                    .build();
            // The internal listener is shared by both queries, so results from both accumulate in
            // finalProductDetails.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, internalListener);
        }

        // 查询一次性购买产品（如果需要且列表不为空）
        if (queryInApp && !productInAppList.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productInAppList)
                    .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, internalListener);
        }
    }

    /**
     * Starts consumption of every queued purchase. The queue is only cleared when all
     * consume requests were issued without an exception.
     */
    private static void retryPendingConsumeAsyncTasks() {
        synchronized (sConsumingPurchaseList) {
            if (sConsumingPurchaseList.size() > 0) {
                // If an exception is thrown, the queue is not cleared and keeps every purchase,
                // including ones whose requests were already sent, so a later call sends them
                // again.
                List<Purchase> tmp = new ArrayList<>(sConsumingPurchaseList);
                try {
                    for (Purchase purchase : tmp) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        // Results arrive in mConsumeFinishedListener, which matches them by
                        // purchase token.
                        billingClient.consumeAsync(consumeParams, mConsumeFinishedListener);
                    }
                    sConsumingPurchaseList.clear();
                } catch (Exception e) {
                    Log.w(TAG, "Error in consumeAsyncBatch, the operation may be retried after TMPWP restarts.");
                    e.printStackTrace();
                }
            } else {
                Log.e("sConsumingPurchaseList is empty");
            }
        }
    }

    /**
     * Handles the first purchase reported for a flow started by performPurchase. On failure it
     * sends feedback and a failure event and stops; on success it sends a success event and
     * telemetry, acknowledges subscriptions, updates the subscription flag or records a one-time
     * purchase, and creates a license.
     */
    private static void onIabPurchaseFinished(BillingResult billingResult, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + billingResult.getResponseCode() + ", purchase: " + purchase);

        if (null == billingClient) {
            Log.d(TAG, "IabHelper is diposed onIabPurchaseFinished");
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            complain("Error purchasing: " + billingResult.getResponseCode());
            // The feedback type depends on whether the purchase auto-renews; no feedback is sent
            // when there is no purchase.
            if (null != purchase) {
                if (purchase.isAutoRenewing()) {
                    AutoFeedbackModule.getInstance().sendFeedbackWithType("AutoRenew");
                } else {
                    AutoFeedbackModule.getInstance().sendFeedbackWithType("Purchase");
                }
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("trial", TMPWPApplication.isTrail);
            bundle.putInt("error_code", billingResult.getResponseCode());
            bundle.putString("error_msg", billingResult.getDebugMessage());
            bundle.putInt("show_count", showCount);
            bundle.putBoolean("oot", isOOT);
            if (ExtendProtection.userSelectedSku != null) {
                bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
            }
            EventHelper.getInstanse().sendEvent("EV_Purchase_SkuPayFail", bundle);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", TMPWPApplication.isTrail);
        bundle.putInt("show_count", showCount);
        bundle.putBoolean("oot", isOOT);
        if (ExtendProtection.userSelectedSku != null) {
            bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
            bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
        }
        bundle.putString("utm_source", Utils.getUtmSource((Context) Global.get(AppKeys.KeyAppContext)));
        EventHelper.getInstanse().sendEvent("EV_Purchase_SkuPaySuccess", bundle);

        new TelemetryCollector.ParamBuilder((Context) Global.get(AppKeys.KeyAppContext), "purchase", "iap_success")
                .setBasicInfo()
                .addAdditionalInfo("purchase_token", purchase.getPurchaseToken())
                .addAdditionalInfo("order_id", purchase.getOrderId())
                .send();


        // Only auto-renewing purchases are acknowledged here; the result is only logged.
        if (purchase.isAutoRenewing()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, response -> Log.d(TAG, "onAcknowledgePurchaseResponse : " + response.getDebugMessage()));
        }

        Log.d(TAG, "Purchase successful. State is " + purchase.getPurchaseState());
        // For a one-time purchase the INAPP flag stays cleared until its consumption succeeds and
        // the map is empty.
        if (purchase.isAutoRenewing()) {
            //  Auto-renew subscriptions do not require a call to consume purchase.
            Log.d(TAG, "updateIapCompletedFlag ITEM_TYPE_SUBS");
            updateIapCompletedFlag(BillingClient.ProductType.SUBS);
        } else {
            // one-time purchases are kept until they have been consumed
            Log.d(TAG, "saveUnconsumedPurchase");
            saveUnconsumedPurchase(purchase);
        }
        // The license is created for both kinds of purchase, after the flag and map updates above.
        setLicenseByPurchase(purchase);
    }

    private static void setLicenseByPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // The client state is only logged; the license is created either way.
        if (null == billingClient) {
            Log.d(TAG, "IabHelper is diposed setLicenseByPurchase");
        } else {
            Log.d(TAG, "IabHelper not diposed setLicenseByPurchase");
        }

        LicenseManager.createLicense((Context) Global.get(AppKeys.KeyAppContext), purchase.getOriginalJson(), purchase.getOrderId());
    }

    private static void saveUnconsumedPurchase(Purchase purchase) {
        if (purchase == null) {
            Log.e(TAG, "purchase is null");
            return;
        }

        // Only completed one-time purchases pass this state check; auto-renewing or otherwise
        // pending purchases are logged and not stored.
        Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(purchase.getPurchaseState());
        if (purchase.isAutoRenewing() || purchaseState != Consts.PurchaseState.PURCHASED) {
            if (purchase.isAutoRenewing()) {
                Log.e(TAG, "purchase is isAutoRenewing");
            } else if (purchaseState != Consts.PurchaseState.PURCHASED) {
                Log.e(TAG, "purchaseState is " + purchaseState);
            }
            // only completed one-time purchases are kept for consumption
            return;
        }
        synchronized (sUnconsumedPurchaseMap) {
            Log.d(TAG, "saveUnconsumedPurchase: " + purchase);
            sUnconsumedPurchaseMap.put(purchase.getOrderId(), purchase);
        }
    }

    private static void removeUnconsumedPurchase(String orderId) {
        synchronized (sUnconsumedPurchaseMap) {
            // An order ID that is not in the map is ignored.
            if (sUnconsumedPurchaseMap.containsKey(orderId)) {
                Log.d(TAG, "removeUnconsumedPurchase orderID: " + orderId);
                sUnconsumedPurchaseMap.remove(orderId);
            }
        }
    }

    /**
     * Only ever sets a flag to true; performPurchase is what clears it. For INAPP with one
     * purchase still in the map, the flag is left as it was.
     */
    private static void updateIapCompletedFlag(String type) {
        synchronized (sUnconsumedPurchaseMap) {
            // Subscriptions are always marked completed; other types only once nothing is left unconsumed.
            if (type.equals(BillingClient.ProductType.SUBS) || sUnconsumedPurchaseMap.isEmpty()) {
                SharedFileControl.setIapCompleted(type, true);
            }
            Log.d(TAG, "updateIapCompletedFlag subs : " + SharedFileControl.isIapCompleted(BillingClient.ProductType.SUBS));
            Log.d(TAG, "updateIapCompletedFlag inapp: " + SharedFileControl.isIapCompleted(BillingClient.ProductType.INAPP));
        }
    }

    /**
     * Failures are only logged as warnings; callers decide whether to continue.
     */
    private static void complain(String message) {
        Log.w(TAG, "iAP Error: " + message);
    }

    // 回调
    static ConsumeResponseListener mConsumeFinishedListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Purchase purchase = null;
            // A linear scan over all entries; if two entries share a token, the last one found is
            // used.
            for (String key : sUnconsumedPurchaseMap.keySet()) {
                Purchase p = sUnconsumedPurchaseMap.get(key);
                if (p != null && p.getPurchaseToken().equals(purchaseToken)) {
                    purchase = sUnconsumedPurchaseMap.get(key);
                }
            }
            Log.d(TAG, "Consumption finished. result: " + billingResult.getResponseCode());
            // A token not in the map, for example one already removed, ends the callback without
            // changing any flag.
            if (purchase == null) {
                Log.d(TAG, "Consumption finished. Purchase is null");
                return;
            }
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + billingResult.getResponseCode());
            if (null == billingClient) {
                Log.d(TAG, "IabHelper is diposed onConsumeFinished");
                return;
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                removeUnconsumedPurchase(purchase.getOrderId());
                updateIapCompletedFlag(BillingClient.ProductType.INAPP);
            } else {
                complain("Error while consuming: " + billingResult.getDebugMessage());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
}
