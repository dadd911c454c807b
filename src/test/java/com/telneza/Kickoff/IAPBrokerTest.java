/*
 * Drives IAPBroker, the static bridge between Play Billing and the engine, and checks the
 * resulting engine calls and the Billing, Adjust and TA logs. newClient() clears the broker's
 * client, status and product cache so that each test connects afresh; connect() then starts the
 * connection and lets it finish. querySkuDetails must cache a product before purchase or
 * consumeProduct can use it. pay() delivers payments by calling the listener stored in the client,
 * and hold() adds earlier purchases to the client's holdings, which queryPurchases reports.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.telneza.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** IAPBroker through the Play Billing stand-in. Paid purchases are made by this test's code alone. */
public class IAPBrokerTest extends GameTestBase {
    private static final String GEMS = "gems_100";
    private static final String VIP = "vip_subscription";
    /**
     * The device's network, saved on the first online() call so that online(true) can restore it.
     */
    private NetworkInfo network;

    @Before
    public void newClient() throws Exception {
        // The broker keeps its client, connection state and product cache in statics; each test
        // starts from none, bound to this test's activity.
        set("billingClient", null);
        set("status", 1);
        set("skuProductDetailsMap", new HashMap<>());
    }

    @Test
    public void stepFiveConnects() {
        googlestart.initSDK(5);
        idle();
        // Step 5 of initSDK starts billing; the engine receives 0 when setup connects.
        assertEquals("[setBillingCenterConnected(0)]", calls("setBilling").toString());
        assertTrue(log("TA").contains("client_iap {sku=, step=connected}"));
    }

    @Test
    public void failedSetupAndDisconnectAreReportedAndStartRetries() throws Exception {
        // Traced: the offline start gives code 1 and leaves queries refused. Online, two starts
        // make one connection (0), and a start while connected does nothing, so there are two
        // startConnection lines in all. The forced disconnect gives 2, and the next start connects
        // again (0).
        online(false);
        IAPBroker.start();
        idle();
        assertFalse(IAPBroker.querySkuDetails(new String[]{GEMS}, false));
        online(true);
        IAPBroker.start();
        IAPBroker.start(); // connecting: no second connection
        idle();
        IAPBroker.start(); // connected: nothing
        assertEquals(2, log("Billing").stream().filter(m -> m.startsWith("startConnection")).count());
        // The broker's private state listener is built directly here to simulate Play Billing
        // dropping the service.
        Class<?> handler = Class.forName(IAPBroker.class.getName() + "$BillingClientStateHandler");
        Constructor<?> make = handler.getDeclaredConstructor();
        make.setAccessible(true);
        ((BillingClientStateListener) make.newInstance()).onBillingServiceDisconnected();
        IAPBroker.start();
        idle();
        assertEquals("[setBillingCenterConnected(1), setBillingCenterConnected(0), setBillingCenterConnected(2), "
                + "setBillingCenterConnected(0)]", calls("setBilling").toString());
    }

    @Test
    public void querySkuDetailsSendsPrices() {
        connect();
        assertTrue(IAPBroker.querySkuDetails(new String[]{GEMS}, false));
        assertTrue(IAPBroker.querySkuDetails(new String[]{VIP}, true));
        idle();
        // Prices arrive in micros, as Play Billing gives them: $2.99 is 2990000.
        assertEquals("[setSkuDetails([gems_100], [$2.99], [USD], [2990000]), "
                + "setSkuDetails([vip_subscription], [$15.99], [USD], [15990000])]", calls("setSku").toString());
        // Each query is tracked once as setSkuDetails, whatever its product type.
        assertEquals(2, log("TA").stream().filter(m -> m.equals("client_iap {sku=, step=setSkuDetails}")).count());
    }

    @Test
    public void querySkuDetailsSendsBatchesOfTwenty() {
        connect();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            ids.add("p" + i);
        }
        List<String> asked = new ArrayList<>(ids);
        // A null at index 7 and a blank id are mixed in. The expected batches hold only the 45
        // real ids in order, so both are dropped.
        asked.add(7, null);
        asked.add(" ");
        assertTrue(IAPBroker.querySkuDetails(asked.toArray(new String[0]), false));
        // An empty query still returns true and sends nothing, so there are three calls in all: 20
        // + 20 + 5.
        assertTrue(IAPBroker.querySkuDetails(new String[0], false));
        idle();
        List<String> sent = calls("setSku");
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).startsWith("setSkuDetails([" + String.join(", ", ids.subList(0, 20)) + "], ["));
        assertTrue(sent.get(1).startsWith("setSkuDetails([" + String.join(", ", ids.subList(20, 40)) + "], ["));
        assertTrue(sent.get(2).startsWith("setSkuDetails([" + String.join(", ", ids.subList(40, 45)) + "], ["));
    }

    @Test
    public void unpaidPurchaseFails() {
        connect();
        IAPBroker.querySkuDetails(new String[]{GEMS}, false);
        idle();
        // true only means the flow was launched; no payment follows, so the engine receives
        // onInAppPurchaseFailed(1).
        assertTrue(IAPBroker.purchase(GEMS));
        idle();
        assertEquals("[onInAppPurchaseFailed(1)]", calls("onInApp").toString());
        assertTrue(log("TA").containsAll(Arrays.asList("client_iap {sku=gems_100, step=purchase_start}",
                "client_iap {sku=gems_100, step=purchase_launched}")));
    }

    @Test
    public void purchaseNeedsConnectionAndCachedProduct() {
        // Refused before connecting, then refused again while GEMS is not yet cached.
        assertFalse(IAPBroker.purchase(GEMS));
        connect();
        assertFalse(IAPBroker.purchase(GEMS));
        IAPBroker.querySkuDetails(new String[]{VIP}, true);
        IAPBroker.querySkuDetails(new String[]{GEMS}, false);
        idle();
        // A subscription is bought with its offer token, or the flow would answer DEVELOPER_ERROR (5).
        assertTrue(IAPBroker.purchase(VIP));
        idle();
        online(false);
        // Offline, the launch still returns true but ends in failure code 2; the earlier 1 belongs
        // to the unpaid VIP flow.
        assertTrue(IAPBroker.purchase(GEMS));
        idle();
        assertEquals("[onInAppPurchaseFailed(1), onInAppPurchaseFailed(2)]", calls("onInApp").toString());
    }

    @Test
    public void paidPurchaseReachesEngineAndPendingIsOnlyTracked() throws Exception {
        connect();
        Purchase paid = purchase(GEMS, "t1", 0, false);
        // Raw purchaseState values are 0, 4 and 3: the 0 purchase reaches the engine with its
        // JSON, signature and sku; the 4 one is only tracked as purchase_pending; the 3 one ends
        // in onInAppPurchaseFailed(-4).
        pay(paid, purchase("gems_500", "t2", 4, false), purchase("gems_900", "t3", 3, false));
        assertEquals("[onInAppPurchased(" + paid.getOriginalJson() + ", sig-t1, gems_100), onInAppPurchaseFailed(-4)]",
                calls("onInApp").toString());
        assertTrue(log("TA").containsAll(Arrays.asList("client_iap {sku=gems_100, step=purchase_succ}",
                "client_iap {sku=gems_500, step=purchase_pending}")));
    }

    @Test
    public void alreadyOwnedFailsThenRestores() throws Exception {
        connect();
        IAPBroker.querySkuDetails(new String[]{GEMS}, false);
        idle();
        Purchase owned = purchase(GEMS, "t1", 0, false);
        // The held purchase makes the new flow answer 7, after which the owned purchase is
        // delivered to the engine as if it had just been bought.
        hold(BillingClient.ProductType.INAPP, owned);
        assertTrue(IAPBroker.purchase(GEMS));
        idle();
        assertEquals("[onInAppPurchaseFailed(7), onInAppPurchased(" + owned.getOriginalJson() + ", sig-t1, gems_100)]",
                calls("onInApp").toString());
    }

    @Test
    public void consumeTracksRevenueAndConsumesOrAcknowledges() throws Exception {
        connect();
        IAPBroker.querySkuDetails(new String[]{GEMS}, false);
        IAPBroker.querySkuDetails(new String[]{VIP}, true);
        idle();
        IAPBroker.consumeProduct(purchase(GEMS, "t1", 0, false).getOriginalJson(), "adj_gems");
        IAPBroker.consumeProduct(purchase(VIP, "t2", 0, false).getOriginalJson(), "adj_vip");
        // coins_5 was never queried, so it has no cached price: it is consumed but sends no
        // revenue event, leaving two Adjust lines.
        IAPBroker.consumeProduct(purchase("coins_5", "t3", 0, false).getOriginalJson(), "adj_coins");
        idle();
        List<String> adjust = log("Adjust").stream().filter(m -> m.startsWith("revenue")).collect(Collectors.toList());
        assertEquals(2, adjust.size());
        // Revenue comes from the cached price, and the order id comes from the purchase JSON.
        assertTrue(adjust.get(0).startsWith("revenue event token=adj_gems revenue=2.99 currency=USD orderId=GPA.t1 "));
        assertTrue(adjust.get(1).startsWith("revenue event token=adj_vip revenue=15.99 currency=USD orderId=GPA.t2 "));
        // The in-app product is consumed while the subscription is acknowledged, following the
        // type each was cached with; uncached coins_5 is consumed.
        assertEquals("[consumeAsync purchaseToken=t1 -> 0, acknowledgePurchase purchaseToken=t2 -> 0, "
                + "consumeAsync purchaseToken=t3 -> 0]", log("Billing").stream()
                .filter(m -> m.startsWith("consume") || m.startsWith("ack")).collect(Collectors.toList()).toString());
        assertTrue(log("TA").containsAll(Arrays.asList("client_iap {sku=gems_100, step=consume_succ}",
                "client_iap {sku=vip_subscription, step=acknowledge_succ}",
                "client_iap {sku=vip_subscription, step=purchase_consume}")));
    }

    @Test
    public void queryPurchasesRestoresPurchasesAndSubscriptions() throws Exception {
        connect();
        Purchase gems = purchase(GEMS, "t1", 0, false);
        Purchase newSub = purchase("vip_subscription_year", "t3", 0, false);
        hold(BillingClient.ProductType.INAPP, gems);
        hold(BillingClient.ProductType.SUBS, purchase(VIP, "t2", 0, true));
        hold(BillingClient.ProductType.SUBS, newSub);
        hold(BillingClient.ProductType.SUBS, purchase("vip_subscription_week", "t4", 4, true));
        // With false, only in-app purchases are restored, so just gems reaches the engine.
        IAPBroker.queryPurchases(false);
        idle();
        String gemsCall = "onInAppPurchased(" + gems.getOriginalJson() + ", sig-t1, gems_100)";
        assertEquals("[" + gemsCall + "]", calls("onInApp", "onSub").toString());
        // With true, subscriptions are added: the acknowledged VIP is reported as a status with
        // its token, the unacknowledged yearly one is delivered as a purchase, the state-4 weekly
        // one fails with -5, and gems is delivered a second time.
        IAPBroker.queryPurchases(true);
        idle();
        assertEquals("[" + gemsCall + ", " + gemsCall + ", onSubscriptionStatus(vip_subscription, t2), onInAppPurchased("
                + newSub.getOriginalJson() + ", sig-t3, vip_subscription_year), onInAppPurchaseFailed(-5)]",
                calls("onInApp", "onSub").toString());
        assertTrue(log("TA").containsAll(Arrays.asList("client_iap {sku=gems_100, step=unconsumed_found}",
                "client_iap {sku=vip_subscription_year, step=unacknowledged_found}")));
    }

    // ---- helpers ----

    private static void set(String name, Object value) throws Exception {
        // Uses reflection on IAPBroker's private statics; the name must match a declared field.
        Field f = IAPBroker.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object field(Class<?> c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static BillingClient client() throws Exception {
        return (BillingClient) field(IAPBroker.class, null, "billingClient");
    }

    /** Hands purchases to the listener the broker built its client with, as Play Billing would after payment. */
    private static void pay(Purchase... purchases) throws Exception {
        ((PurchasesUpdatedListener) field(BillingClient.class, client(), "purchasesUpdatedListener"))
                .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Arrays.asList(purchases));
        // Lets the broker finish handling the purchases before the caller checks the results.
        idle();
    }

    /** Puts a purchase into the client's holdings, as if it had been bought earlier. */
    @SuppressWarnings("unchecked")
    private static void hold(String type, Purchase purchase) throws Exception {
        ((Map<String, List<Purchase>>) field(BillingClient.class, client(), "heldPurchases"))
                .computeIfAbsent(type, k -> new ArrayList<>()).add(purchase);
    }

    private static Purchase purchase(String sku, String token, int state, boolean acknowledged) throws Exception {
        // Builds the JSON fields that Purchase reads; the assertions look for the signature
        // sig-<token> and the order id GPA.<token>.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\""
                + token + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}", "sig-" + token);
    }

    private static void connect() {
        IAPBroker.start();
        idle();
    }

    /** The engine calls whose name starts with one of the prefixes. */
    private static List<String> calls(String... prefixes) {
        // Keeps engine order across prefixes, so interleaved onInApp and onSub calls can be
        // compared as one list.
        return engine().stream().filter(m -> Arrays.stream(prefixes).anyMatch(m::startsWith))
                .collect(Collectors.toList());
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saving only once means a second online(false) cannot overwrite the real network with
        // null.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }
}
