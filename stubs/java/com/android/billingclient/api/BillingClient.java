/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The billing client. Every answer is posted to the main thread. When the device has no active
 * network (ConnectivityManager.getActiveNetworkInfo() null or not connected), or the client is not
 * connected, each call answers BillingResponseCode.SERVICE_UNAVAILABLE: setup fails, product and
 * purchase queries answer empty lists, launchBillingFlow returns it, consume/acknowledge answer it.
 *
 * A billing flow is never paid: launchBillingFlow returns OK and then reports USER_CANCELED with a
 * null list to the PurchasesUpdatedListener (no purchase screen exists, so the flow ends as if the
 * user left it), or ITEM_ALREADY_OWNED when the client holds a purchase of that product.
 *
 * The client makes no purchases, so its holdings (heldPurchases, by product type) stay empty unless
 * test code puts a purchase there; queryPurchasesAsync answers them and consumeAsync drops one by
 * its token.
 */
public final class BillingClient {
    private static final String TAG = "Billing";

    /** Response codes used by the game and by this stand-in. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    /** Product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<Purchase>> heldPurchases = new HashMap<>();
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;
        private boolean autoServiceReconnection;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            this.autoServiceReconnection = true;
            return this;
        }

        /** Throws IllegalArgumentException without a context, a listener or pending one-time purchases. */
        public BillingClient build() {
            Log.i(TAG, "build context=" + context + " listener=" + listener
                    + " pendingOneTime=" + (pendingPurchasesParams != null && pendingPurchasesParams.isOneTimeProductsEnabled())
                    + " autoReconnect=" + autoServiceReconnection);
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.isOneTimeProductsEnabled()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be enabled.");
            }
            return new BillingClient(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                    listener);
        }
    }

    // ---- API ----

    public void startConnection(BillingClientStateListener listener) {
        final int code;
        if (ready) {
            code = BillingResponseCode.OK;
        }
        else {
            code = Network.isConnected(context) ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
        }
        Log.i(TAG, "startConnection listener=" + listener + " -> " + code);
        mainHandler.post(() -> {
            ready = code == BillingResponseCode.OK;
            if (listener != null) {
                listener.onBillingSetupFinished(BillingResult.of(code));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products =
                params == null ? Collections.<QueryProductDetailsParams.Product>emptyList() : params.getProductList();
        final int code = availability();
        final List<ProductDetails> details = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : products) {
                details.add(ProductDetails.fromRequest(product));
            }
        }
        Log.i(TAG, "queryProductDetailsAsync products=" + products + " -> " + code + " details=" + details.size());
        final QueryProductDetailsResult result =
                new QueryProductDetailsResult(details, new ArrayList<QueryProductDetailsParams.Product>());
        mainHandler.post(() -> listener.onProductDetailsResponse(BillingResult.of(code), result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        String type = params == null ? null : params.getProductType();
        final int code = availability();
        final List<Purchase> purchases = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            synchronized (heldPurchases) {
                List<Purchase> held = heldPurchases.get(type);
                if (held != null) {
                    purchases.addAll(held);
                }
            }
        }
        Log.i(TAG, "queryPurchasesAsync productType=" + type + " -> " + code + " purchases=" + purchases.size());
        mainHandler.post(() -> listener.onQueryPurchasesResponse(BillingResult.of(code), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params == null ? null : params.getPurchaseToken();
        final int code = availability();
        if (code == BillingResponseCode.OK) {
            synchronized (heldPurchases) {
                for (List<Purchase> held : heldPurchases.values()) {
                    for (Iterator<Purchase> it = held.iterator(); it.hasNext(); ) {
                        if (it.next().getPurchaseToken().equals(token)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        Log.i(TAG, "consumeAsync purchaseToken=" + token + " -> " + code);
        mainHandler.post(() -> listener.onConsumeResponse(BillingResult.of(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params == null ? null : params.getPurchaseToken();
        final int code = availability();
        Log.i(TAG, "acknowledgePurchase purchaseToken=" + token + " -> " + code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(BillingResult.of(code)));
    }

    /**
     * Returns SERVICE_UNAVAILABLE when offline or not connected, DEVELOPER_ERROR for no activity, no
     * products, a product without details or a subscription without one of its offer tokens; else OK,
     * and later reports the flow as unpaid (USER_CANCELED, or ITEM_ALREADY_OWNED for a held product).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<BillingFlowParams.ProductDetailsParams> list = params == null
                ? Collections.<BillingFlowParams.ProductDetailsParams>emptyList()
                : params.getProductDetailsParamsList();
        int code = availability();
        if (code == BillingResponseCode.OK && (activity == null || list.isEmpty())) {
            code = BillingResponseCode.DEVELOPER_ERROR;
        }
        boolean owned = false;
        if (code == BillingResponseCode.OK) {
            for (BillingFlowParams.ProductDetailsParams p : list) {
                ProductDetails details = p.getProductDetails();
                if (details == null || !hasOffer(details, p.getOfferToken())) {
                    code = BillingResponseCode.DEVELOPER_ERROR;
                    break;
                }
                owned |= holds(details.getProductType(), details.getProductId());
            }
        }

        final int update = owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        Log.i(TAG, "launchBillingFlow activity=" + activity + " products=" + list + " -> " + code
                + (code == BillingResponseCode.OK ? " update=" + update : ""));
        if (code == BillingResponseCode.OK) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(update), null));
        }
        return BillingResult.of(code);
    }

    // ---- helpers ----

    /** A subscription must name one of its offers; a one-time product needs none. */
    private static boolean hasOffer(ProductDetails details, String offerToken) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null) {
            return true;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(String productType, String productId) {
        synchronized (heldPurchases) {
            List<Purchase> held = heldPurchases.get(productType);
            if (held != null) {
                for (Purchase purchase : held) {
                    if (purchase.getProducts().contains(productId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int availability() {
        return ready && Network.isConnected(context) ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
    }
}
