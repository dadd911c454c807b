/*
 * Connects the game to Google Play Billing and reports results to googleJNILib through static
 * state. start connects a lazily built BillingClient. querySkuDetails fetches product details in
 * batches and caches them, and purchase launches the billing flow for a cached product. Results
 * arrive on billing callbacks. Purchase updates and purchase queries funnel into
 * finishInAppPurchase, which passes the purchase JSON and signature to googleJNILib, and
 * consumeProduct later consumes or acknowledges the purchase. The connection status, client and
 * details cache are shared by all methods, so start must succeed and details must be queried
 * before purchase can return true.
 */
package com.telneza.Kickoff;

import android.app.Activity;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPBroker {
    private static final String TAG = "IAPBroker";

    /**
     * Connection states for start(). CONNECTING and OK make it return early, while DISCONNECTED
     * lets it open a new connection.
     */
    private static final int STATUS_UNKNOWN = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_OK = 0;
    private static final int STATUS_DISCONNECTED = 3;

    /**
     * Starts as UNKNOWN and is written only by start() and by BillingClientStateHandler.
     */
    private static int status = STATUS_UNKNOWN;
    private static BillingClient billingClient;
    /**
     * Product details keyed by product id, filled from query results and read by purchase and
     * trackIAP. Access goes only through the synchronized getProductDetails and addProductDetails.
     */
    private static Map<String, ProductDetails> skuProductDetailsMap = new HashMap<>();


    /**
     * Repeated calls while connecting or connected do not open a second connection. If no valid
     * activity exists, the client stays null and status is unchanged, so a later call can try
     * again.
     */
    public static void start() {
        Log.i(TAG, "try to connect billing center ");
        if (status == STATUS_OK) {
            return;
        }

        if (status == STATUS_CONNECTING) {
            return;
        }

        Log.i(TAG, "connecting billing center ");

        BillingClient bc = getBillingClient();
        if (bc != null) {
            // Set before startConnection so that a second start() during setup returns early.
            status = STATUS_CONNECTING;

            bc.startConnection(new BillingClientStateHandler());
        }
    }


    /**
     * Reports the connection outcome to googleJNILib as 0 for connected, 1 for failed setup and 2
     * for a lost service. Both failure cases set DISCONNECTED, which lets start() reconnect.
     */
    private static class BillingClientStateHandler implements BillingClientStateListener {
        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            try {
                int billingResultCode = billingResult.getResponseCode();
                Log.i(TAG, "onBillingSetupFinished billingResultCode " + billingResultCode);

                if (billingResultCode == BillingClient.BillingResponseCode.OK) {
                    status = STATUS_OK;
                    googleJNILib.setBillingCenterConnected(0);
                    trackTA("", "connected");
                }
                else {
                    status = STATUS_DISCONNECTED;
                    googleJNILib.setBillingCenterConnected(1);
                }


            } catch (Exception e) {

            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            Log.i(TAG, "onBillingServiceDisconnected");
            status = STATUS_DISCONNECTED;

            googleJNILib.setBillingCenterConnected(2);
        }

    }


    /**
     * Returns true only after a ready client, cached ProductDetails for sku and a valid activity
     * are found and the flow is posted to the UI thread. The real outcome arrives later through
     * PurchasesUpdatedHandler. An uncached sku returns false with no failure notice, while an
     * exception reports failure code -6.
     */
    public static boolean purchase(String sku) {
        Log.i(TAG, "try to purchase " + sku);

        // Tracked before the readiness checks, so it also counts attempts that return false.
        trackTA(sku, "purchase_start");

        try {
            if (!ready()) {
                return false;
            }

            ProductDetails skuDetails = getProductDetails(sku);
            Activity activity = ContextManager.getActivity();
            if (skuDetails == null || !ContextManager.isActivityValid(activity)) {
                return false;
            }

            ContextManager.runOnUiThread(() -> doPurchase(skuDetails));

            return true;
        }
        catch (Exception e) {
            Log.i(TAG, "purchase exception " + e.toString());
            noticePurchaseFailed(-6);
        }
        return false;
    }


    /**
     * Splits the ids into batches of at most 20 and sends one async details query per batch, so
     * googleJNILib.setSkuDetails can be called once per batch. Returns false only when the client
     * is not connected. Query errors are logged, not returned.
     */
    public static boolean querySkuDetails(String[] skuIds, boolean subscription) {
        if (!ready()) {
            return false;
        }

        final List<List<String>> batches = splitArray(skuIds, 20);
        for (List<String> batch : batches) {
            queryProductsAsync(batch, subscription);
        }

        return true;
    }


    /**
     * In-app purchases are always queried again, and subscriptions only when subs is true. Each
     * query is asynchronous and does nothing when the client is not ready.
     */
    public static void queryPurchases(boolean subs) {
        queryUnconsumedPurchases();
        if (subs) {
            queryOwnedSubscription();
        }
    }


    /**
     * Expects the purchase JSON earlier passed to onInAppPurchased. A missing purchaseToken,
     * productId or orderId throws JSONException, which is printed and skips both revenue tracking
     * and consumption. Revenue tracking needs the cached details for the sku.
     */
    public static void consumeProduct(String purchase, String token) {
        Log.i(TAG, "try to consume product ");
        try {
            final JSONObject jsonObj = new JSONObject(purchase);
            String purchaseToken = jsonObj.getString("purchaseToken");
            String sku = jsonObj.getString("productId");
            String orderId = jsonObj.getString("orderId");

            trackIAP(sku, orderId, token);

            // Ids containing "subscription" are acknowledged rather than consumed, so they stay
            // owned. Every other id is consumed so it can be bought again.
            if (sku.contains("subscription")) {
                doAcknowledgeProduct(purchaseToken, sku);
            }
            else {
                doConsumeProduct(purchaseToken, sku);
            }

            trackTA(sku, "purchase_consume");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Every id in the batch is queried with the same product type, chosen by subscription. On OK
     * the returned details are cached and sent to googleJNILib. Ids that Play could not fetch are
     * only counted in a warning.
     */
    private static void queryProductsAsync(List<String> skuIds, boolean subscription) {
        BillingClient bc = getBillingClient();
        if (!ready()) {
            return;
        }

        try {
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();

            for (String id : skuIds) {
                skuList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(subscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                        .build());
            }

            QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(skuList)
                    .build();
            Log.i(TAG, "start to query skus async ");
            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull final BillingResult billingResult,@NonNull final QueryProductDetailsResult skuResult) {
                    int billingResultCode = billingResult.getResponseCode();

                    if (billingResultCode == BillingClient.BillingResponseCode.OK) {

                        handleSkuDetails(skuResult.getProductDetailsList(), subscription);

                        int unfetchedCount = skuResult.getUnfetchedProductList().size();
                        if (unfetchedCount > 0) {
                            Log.w(TAG, "unfetched product count: " + unfetchedCount);
                        }
                        return;
                    }

                    Log.i(TAG, "sku response error " + billingResultCode);
                }
            };

            bc.queryProductDetailsAsync(skuDetailsParams, listener);
        }
        catch (Exception e) {
            Log.i(TAG, " query skus exception " + e.toString());

            return;
        }
    }

    /**
     * Owned in-app products returned here have not been consumed. Each one goes through
     * finishInAppPurchase so googleJNILib receives it again and can consume it.
     */
    private static void queryUnconsumedPurchases() {
        BillingClient bc = getBillingClient();
        if (!ready()) {
            return;
        }
        QueryPurchasesParams param = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener listener = (billingResult, purchases) -> {
            int billingResultCode = billingResult.getResponseCode();
            Log.i(TAG, "query unconsumed purchases response " + billingResultCode);

            if(billingResultCode == BillingClient.BillingResponseCode.OK) {
                handleUnconsumedPurchases(purchases);
            }
        };
        bc.queryPurchasesAsync(param, listener);
    }

    /**
     * Owned subscriptions go to handleSubscriptions, which separates acknowledged ones from those
     * still needing acknowledgment.
     */
    private static void queryOwnedSubscription() {
        BillingClient bc = getBillingClient();
        if (!ready()) {
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        PurchasesResponseListener listener = (billingResult, purchases) -> {
            int billingResultCode = billingResult.getResponseCode();
            Log.i(TAG, "query owned subscription response " + billingResultCode);

            if (billingResultCode == BillingClient.BillingResponseCode.OK) {
                handleSubscriptions(purchases);
            }
        };
        bc.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    /**
     * Receives the results of launched billing flows. Any non-OK code, including user
     * cancellation, reaches googleJNILib as the raw response code. ITEM_ALREADY_OWNED also queries
     * owned items again, so a purchase left unconsumed is delivered again through
     * handleUnconsumedPurchases.
     */
    private static class PurchasesUpdatedHandler  implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
            int billingResultCode = billingResult.getResponseCode();
            Log.i(TAG, "onPurchasesUpdated " + billingResultCode);
            if (billingResultCode == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases);
                return;
            }

            noticePurchaseFailed(billingResultCode);

            if (billingResultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                queryPurchases(true);
            }
        }
    }


    /**
     * A null purchase list is skipped without any notice.
     */
    private static void handlePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = getPurchaseSku(purchase);
                trackTA(sku, "purchase_updated");

                finishInAppPurchase(purchase);
            }
        }
    }

    /**
     * Decides by whether productId in the purchase JSON contains "subscription", the same test
     * consumeProduct uses. JSON that fails to parse gives false.
     */
    private static boolean isSubscriptionPurchase(Purchase purchase) {
        boolean sub = false;
        try {
            final JSONObject jsonObj = new JSONObject(purchase.getOriginalJson());
            String sku = jsonObj.getString("productId");
            if (sku.indexOf("subscription") >= 0) {
                sub = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "isSubscriptionPurchase " + sub + " " + purchase.getProducts());

        return sub;
    }

    /**
     * Prefers the first product id of the purchase and falls back to productId in the original
     * JSON. If both are missing, or the JSON fails to parse, the result is the empty string.
     */
    private static String getPurchaseSku(Purchase purchase) {
        List<String> ls = purchase.getProducts();
        String sku = "";
        if (ls.size() > 0) {
            sku = ls.get(0);
        }
        if (sku.isEmpty()) {
            try {
                final JSONObject jsonObj = new JSONObject(purchase.getOriginalJson());
                sku = jsonObj.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sku;
    }

    private static void handleUnconsumedPurchases(List<Purchase> purchases) {
        Log.i(TAG, "handleUnconsumedPurchases list size " + (purchases == null ? 0 : purchases.size()));

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = getPurchaseSku(purchase);

                trackTA(sku, "unconsumed_found");
                finishInAppPurchase(purchase);
            }
        }
    }

    /**
     * Acknowledged subscriptions only report their status. Unacknowledged ones go through
     * finishInAppPurchase like a new purchase, so consumeProduct can later acknowledge them.
     */
    private static void handleSubscriptions(List<Purchase> purchases) {
        Log.i(TAG, "handleSubscriptions list size " + (purchases == null ? 0 : purchases.size()));

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = getPurchaseSku(purchase);

                if (purchase.isAcknowledged()) {
                    noticeSubscription(purchase);
                }
                else {
                    trackTA(sku, "unacknowledged_found");
                    finishInAppPurchase(purchase);
                }
            }
        }
    }

    /**
     * Only PURCHASED purchases reach googleJNILib, with JSON, signature and sku. PENDING ones are
     * left until a later update or query finds them purchased. Any other state reports failure
     * code -4.
     */
    private static void finishInAppPurchase(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        String sku = getPurchaseSku(purchase);
        Log.i(TAG, "finishPurchase: " + purchaseState);

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            trackTA(sku, "purchase_succ");

            Log.i(TAG, "finishInAppPurchase token: " + purchase.getPurchaseToken());
            noticePurchaseFinished(purchase.getOriginalJson(), purchase.getSignature(), getPurchaseSku(purchase));
            return;
        }

        if (purchaseState == Purchase.PurchaseState.PENDING) {
            trackTA(sku, "purchase_pending");

            Log.i(TAG, "purchase is pending: " + sku);

            return;
        }

        noticePurchaseFailed(-4);
    }

    /**
     * Only a PURCHASED subscription reports its sku and token. Any other state reports failure
     * code -5.
     */
    private static void noticeSubscription(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        Log.i(TAG, "noticeSubscription state: " + purchaseState);

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "noticeSubscription token: " + purchase.getPurchaseToken());
            noticeSubscriptionStatus(purchase);
            return;
        }

        noticePurchaseFailed(-5);
    }

    private static void noticePurchaseFinished(String content, String signature, String sku) {
        Log.i(TAG, "noticePurchaseFinished " + content);
        googleJNILib.onInAppPurchased(content, signature, sku);
    }

    /**
     * A code is either a Play Billing response code or one of this class's negative codes: -4 for
     * an unexpected purchase state, -5 for a subscription that is not purchased, and -6 for an
     * exception in purchase().
     */
    private static void noticePurchaseFailed(int code) {
        Log.i(TAG, "noticePurchaseFailed " + code);
        googleJNILib.onInAppPurchaseFailed(code);
    }

    /**
     * Uses only the first product id. An empty product list throws, and the exception is logged
     * rather than reported.
     */
    private static void noticeSubscriptionStatus(Purchase purchase) {
        try {
            String sku = purchase.getProducts().get(0);
            String token = purchase.getPurchaseToken();

            Log.i(TAG, "noticeSubscriptionStatus sku " + sku);

            googleJNILib.onSubscriptionStatus(sku, token);

        } catch (Exception e) {
            Log.e(TAG, "noticeSubscriptionStatus exception " + e.getMessage());
        }
    }


    /**
     * A successful consume lets the product be bought again and is only tracked and logged. A
     * failed consume leaves the purchase owned, so the next queryUnconsumedPurchases returns it
     * again.
     */
    private static void doConsumeProduct(String purchaseToken, String productId) {
        BillingClient bc = getBillingClient();
        if (!ready()) {
            return;
        }

        try {
            ConsumeParams param = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    int billingResultCode = billingResult.getResponseCode();
                    if (billingResultCode == BillingClient.BillingResponseCode.OK) {
                        trackTA(productId, "consume_succ");

                        Log.i(TAG, "on consume OK");
                        return;
                    }

                    Log.i(TAG, "on consume failed with code " + Integer.toString(billingResultCode));
                }
            };

            bc.consumeAsync(param, listener);
        }
        catch (Exception e) {
            Log.e(TAG, "consumeProduct exception " + e.toString());
        }
    }

    /**
     * Acknowledges without consuming, and only success is tracked. With no connected client it
     * returns without doing anything.
     */
    private static void doAcknowledgeProduct(String purchaseToken, String sku) {
        BillingClient bc = getBillingClient();
        if (!ready()) {
            return;
        }

        Log.i(TAG, "acknowledge subscription");

        AcknowledgePurchaseParams param = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        bc.acknowledgePurchase(param, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    trackTA(sku, "acknowledge_succ");
                }
            }
        });
    }

    /**
     * Runs on the UI thread and checks the activity again, since it can change after purchase()
     * posts this task. Subscriptions carry offer details, and the first offer's token is used.
     * One-time products have none, so sot stays empty and no offer token is set.
     */
    private static void doPurchase(ProductDetails skuInfo) {
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity)) {
            return;
        }

        if (skuInfo == null) {
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> list = skuInfo.getSubscriptionOfferDetails();
        String sot = "";
        if (list != null && !list.isEmpty()) {
            sot = list.get(0).getOfferToken();
        }

        List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
        if (sot.isEmpty()) {
            paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuInfo).build());
        }
        else {
            Log.i(TAG, "subscriptionOfferToken " + list.size() + " " + list.get(0).getOfferToken());
            paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuInfo)
                    .setOfferToken(sot)
                    .build());
        }

        try {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(paramsList)
                    .build();
            // A non-OK launch result is reported at once. OK only means the flow opened; the
            // purchase outcome arrives later in PurchasesUpdatedHandler.
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            int billingResultCode = result.getResponseCode();
            if (billingResultCode == BillingClient.BillingResponseCode.OK) {
                trackTA(skuInfo.getProductId(), "purchase_launched");
            }
            else {
                noticePurchaseFailed(result.getResponseCode());
            }
        }
        catch (NoClassDefFoundError e) {
            Log.e(TAG, "launchBillingFlow missing billing runtime class", e);
            noticePurchaseFailed(BillingClient.BillingResponseCode.ERROR);
        }
    }

    /**
     * Skips null and blank ids and groups the rest, in order, into lists of count items, the last
     * possibly shorter. For example, 45 valid ids with count 20 give lists of 20, 20 and 5. No
     * valid ids gives an empty result, so querySkuDetails sends no query yet still returns true.
     */
    private static Vector<List<String>> splitArray(String[] skus, int count) {
        Vector<List<String>> result = new Vector<>();

        List<String> subList = new ArrayList<>();
        for (String s : skus) {
            if (s == null || s.trim().isEmpty()) {
                Log.i(TAG, "split string error for " + s);
                continue;
            }

            subList.add(s);
            if (subList.size() >= count) {
                result.add(subList);
                subList = new ArrayList<>();
            }
        }

        if (!subList.isEmpty()) {
            //partially filled list;
            result.add(subList);
        }

        return result;
    }

    /**
     * Fills slot index of the three parallel arrays. Subscriptions use the first pricing phase of
     * the first offer, and one-time products use their single offer. Micros are millionths of the
     * currency unit.
     */
    private static void getSubsDetail(ProductDetails skuInfo,
                                      boolean subs,
                                      int index,
                                      String[] prices,
                                      long[] priceMicros,
                                      String[] currencies) {
        if (subs) {
            ProductDetails.PricingPhase p = skuInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            prices[index] = p.getFormattedPrice();
            priceMicros[index] = p.getPriceAmountMicros();
            currencies[index] = p.getPriceCurrencyCode();
        }
        else {
            ProductDetails.OneTimePurchaseOfferDetails p = skuInfo.getOneTimePurchaseOfferDetails();
            prices[index] = p.getFormattedPrice();
            priceMicros[index] = p.getPriceAmountMicros();
            currencies[index] = p.getPriceCurrencyCode();
        }
    }

    /**
     * Caches each ProductDetails so purchase and trackIAP can find it. Sends skus, prices,
     * currencies and micros to googleJNILib as arrays that share one index per product. A null or
     * empty list sends nothing.
     */
    private static void handleSkuDetails(final List<ProductDetails> skuInfoList, boolean subs) {
        int listSize = skuInfoList != null ? skuInfoList.size() : 0;
        if (listSize > 0) {
            Log.i(TAG, "handle sku list " + listSize);

            String[] skus = new String[listSize];
            String[] prices = new String[listSize];
            long[] priceMicros = new long[listSize];
            String[] currencies = new String[listSize];

            int i = 0;
            for (ProductDetails skuInfo : skuInfoList) {
                addProductDetails(skuInfo);
                skus[i] = skuInfo.getProductId();

                getSubsDetail(skuInfo, subs, i, prices, priceMicros, currencies);

                i++;
            }

            googleJNILib.setSkuDetails(skus, prices, currencies, priceMicros);
            trackTA("", "setSkuDetails");
        }
        else {
            Log.i(TAG, "subs details " + skuInfoList);
        }
    }


    /**
     * Reports revenue in whole currency units using the cached details, so 1990000 micros becomes
     * 1.99. One-time offer details decide the branch; without them, the first subscription pricing
     * phase is used. Uncached skus are not tracked.
     */
    private static void trackIAP(String sku, String orderId, String token) {
        ProductDetails skuDetails = getProductDetails(sku);

        if (skuDetails != null) {
            if (skuDetails.getOneTimePurchaseOfferDetails() != null) {
                long price = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                String currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                DataTracking.trackAdjustRevenueEvent(token, new BigDecimal(price).divide(new BigDecimal(1000000)).doubleValue(), currency, orderId);
            }
            else {
                ProductDetails.PricingPhase p = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                long price = p.getPriceAmountMicros();
                String currency = p.getPriceCurrencyCode();

                DataTracking.trackAdjustRevenueEvent(token, new BigDecimal(price).divide(new BigDecimal(1000000)).doubleValue(), currency, orderId);
            }
        }
    }

    /**
     * Builds the client once, using the current activity and PurchasesUpdatedHandler, with pending
     * one-time purchases and automatic service reconnection enabled. Returns null, leaving the
     * field null, while no valid activity exists.
     */
    private static BillingClient getBillingClient() {
        if (billingClient == null) {
            Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity)) {
                return null;
            }

            PurchasesUpdatedListener listener = new PurchasesUpdatedHandler();
            PendingPurchasesParams pp = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

            billingClient = BillingClient.newBuilder(activity)
                    .setListener(listener)
                    .enablePendingPurchases(pp)
                    .enableAutoServiceReconnection()
                    .build();
        }
        return billingClient;
    }

    /**
     * Callers call getBillingClient first, but this check is what guards use of the client: it
     * must exist and be connected.
     */
    private static boolean ready() {
        return  billingClient != null && billingClient.isReady();
    }

    private synchronized static ProductDetails getProductDetails(String productId) {
        return skuProductDetailsMap.get(productId);
    }
    private synchronized static void addProductDetails(ProductDetails product) {
        String productId = product.getProductId();
        skuProductDetailsMap.put(productId, product);
    }

    /**
     * Sends a client_iap event with sku and step only when TASDK's level is above zero. An empty
     * sku marks events not tied to one product.
     */
    private static void trackTA(String sku, String step) {
        if (TASDK.getLevel() > 0) {
            final Map<String, String> props = new ArrayMap<>();
            props.put("sku", sku);
            props.put("step", step);
            TASDK.trackEvent("client_iap", props);
        }
    }
}
