/*
 * Declares static native methods that Java code calls to hand SDK results to the game library: ad
 * loading, closing, rewards and revenue, Facebook and Google sign-in, review outcome, billing
 * connection, purchases, subscriptions, SKU prices and permission results. Each has no Java body;
 * calling any of them before the native library that implements it is loaded throws
 * UnsatisfiedLinkError.
 */
package com.telneza.Kickoff;

/**
 * Callbacks into the native game library from the SDK wrappers. They are called directly from
 * UI and SDK callback threads.
 */
public class googleJNILib {
    public static native void setAdLoaded(boolean loaded);
    public static native void setAdClosed(boolean closed);
    /**
     * Strings cross as they are; a null currencyId or channelSource reaches native code as a null
     * reference, not an empty string.
     */
    public static native void onAdmobVideoAdRewarded(boolean rewarded, String currencyId, int amount, String channelSource);
    public static native void StatisticalAdRevenue(long valueMicros, String currencyCode);
    public static native void setFacebookID(String userId, String name, String accessToken, String photoUrl);
    public static native void setFacebookEmail(String userId, String email);
    public static native void onFacebookLoginFailed();
    public static native void onFacebookLoginCanceled();
    public static native void setFacebookFriends(String friends);
    public static native void setGoogleID(String serverAuthCode, String playerName, String headUrl, String extraJson);
    public static native void onGoogleLoginFailed();
    public static native void onGoogleLoginCanceled();
    public static native void onCompeleteGoogleReview(int result);
    public static native void setBillingCenterConnected(int state);
    public static native void onInAppPurchased(String originalJson, String signature, String sku);
    public static native void onInAppPurchaseFailed(int code);
    public static native void onSubscriptionStatus(String sku, String purchaseToken);
    public static native void setSkuDetails(String[] skus, String[] prices, String[] currencies, long[] priceMicros);
    public static native void OnPermissionResult(boolean granted);
}
