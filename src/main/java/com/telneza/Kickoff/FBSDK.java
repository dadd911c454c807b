/*
 * Wraps the Facebook Android SDK for the app: SDK startup, login, link sharing, the friend list,
 * the friend finder dialog, media uploads and App Events logging. onCreate sets the client token
 * and starts the SDK from the application context. initialize must follow once an activity exists,
 * because it builds the shared CallbackManager, share dialog, profile and token trackers and event
 * logger that later calls depend on. Login flows park Runnables in static fields, and the login
 * callback and the trackers run and then clear them, so results reach native code through
 * googleJNILib. The host activity must pass its results to handleActivityResult, or no SDK dialog
 * or login result is delivered.
 */
package com.telneza.Kickoff;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBSDK {
    /**
     * Created by initialize and shared by login, share and friend finder callbacks; while it is
     * null, handleActivityResult drops every result.
     */
    public static CallbackManager callbackManager;
    private static String TAG = "FacebookSDK";
    /**
     * Pending success action, set by LoginFacebook or openFriendFinderDeepLink, each call
     * replacing the last. Whichever path first sees a token runs it and nulls it: the
     * existing-token branch, the profile tracker or the token tracker. Later change events then
     * find null and do nothing.
     */
    static Runnable cbLoginOK;
    /**
     * Run and cleared only by the login onError callback; openFriendFinderDeepLink does not reset
     * it, so one left by an earlier LoginFacebook call can still fire.
     */
    static Runnable cbLoginFailed;
    static Runnable cbLoginCanceled;
    private static ShareDialog shareDialog;
    private static ProfileTracker profileTracker;
    private static AccessTokenTracker accessTokenTracker;
    private static AppEventsLogger fbLogger;

    /**
     * Entry point for onActivityResult from the host activity; the CallbackManager routes the
     * result to whichever login, share or friend finder callback was registered for that request
     * code. A NullPointerException thrown inside the SDK is logged and swallowed so the activity
     * keeps running.
     */
    public static void handleActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.i(TAG, "login fb requestCode " + requestCode + " resultCode " + resultCode);
        if (callbackManager != null) {
            Log.i(TAG, "callback handle requestCode " + requestCode + " resultCode " + resultCode);
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (NullPointerException e) {
                Log.e(TAG, "fbsdkNullPointer");
            }
        }
    }

    /**
     * The token comes from the fb_client_token string resource and is set before sdkInitialize
     * starts the SDK with it.
     */
    public static void onCreate(Context applicationContext) {
        String clientToken = applicationContext.getString(R.string.fb_client_token);
        Log.i(TAG, "initialize with token");
        FacebookSdk.setClientToken(clientToken);
        FacebookSdk.sdkInitialize(applicationContext);
    }

    /**
     * Needs a live activity from ContextManager for the share dialog and the event logger. Until
     * it runs, callbackManager, shareDialog and fbLogger stay null.
     */
    public static void initialize() {
        FacebookSdk.fullyInitialize();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "login fb onSuccess");
                // onSuccess itself does not run cbLoginOK; that waits for the token or profile
                // tracker. This request only asks for the id and email fields and passes them to
                // native code once they return, with an empty string when the account has no
                // email.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                if (me != null) {
                                    String userId = me.optString("id");
                                    String emailAddr = me.has("email") ? me.optString("email") : "";
                                    googleJNILib.setFacebookEmail(userId, emailAddr);
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "login fb onCancel");
                // The cancel action is cleared after running so a second cancel does not report
                // twice; the event is tracked even when no action was pending.
                if (cbLoginCanceled != null)
                    ContextManager.runOnUiThreadWithActivity(cbLoginCanceled);
                cbLoginCanceled = null;
                trackTA("canceled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.i(TAG, "login fb onError " + e.toString());
                if (cbLoginFailed != null)
                    ContextManager.runOnUiThreadWithActivity(cbLoginFailed);
                cbLoginFailed = null;
                trackTA("error:" + e.getMessage());
            }
        });

        // Share results use the same CallbackManager as login, so they also depend on
        // handleActivityResult; the share callbacks ignore every outcome.
        shareDialog = new ShareDialog(ContextManager.getActivityNonNull());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // Fires when the SDK's current profile changes. It reports success only while a token
        // exists, so a profile change after logout does not count as a login.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Log.i(TAG, "login fb onCurrentProfileChanged");
                if (cbLoginOK != null && AccessToken.getCurrentAccessToken() != null) {
                    ContextManager.runOnUiThreadWithActivity(cbLoginOK);
                    cbLoginOK = null;
                }
            }
        };
        // Fires on any token change. Only a non-null new token runs the pending success action, so
        // logout (new token null) leaves it pending.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(final AccessToken oldToken, final AccessToken newToken) {
                Log.i(TAG, "login fb onCurrentAccessTokenChanged " + (oldToken != null) + " -> " + (newToken != null));
                if (cbLoginOK != null && newToken != null) {
                    ContextManager.runOnUiThreadWithActivity(cbLoginOK);
                    cbLoginOK = null;
                }
            }
        };
        fbLogger = AppEventsLogger.newLogger(ContextManager.getActivityNonNull());
    }

    /**
     * Does nothing when there is no current activity; any SDK exception is logged instead of
     * thrown.
     */
    public static void trackAppActivated() {
        try {
            Activity activity = ContextManager.getActivity();
            if (activity != null) {
                AppEventsLogger.activateApp(activity.getApplication());
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * All three callbacks are replaced on every call. If the activity is not valid the method
     * returns after setting them, and they stay pending for a later token or profile change.
     */
    public static void LoginFacebook() {
        Log.i(TAG, "login start requestCode ");
        cbLoginOK = new Runnable() {
            public void run() {
                Log.i(TAG, "login success callback ");
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    String userId = token.getUserId();
                    if (userId != null && !userId.isEmpty()) {
                        Profile profile = Profile.getCurrentProfile();
                        // A cached profile that belongs to a different user is dropped. For
                        // example, token user "A" with cached profile "B" gives name "A" and an
                        // empty photo URL.
                        if (profile != null && !userId.equals(profile.getId()))
                            profile = null;
                        String userToken = token.getToken();
                        String name = profile == null ? userId : profile.getName();
                        if (name == null || name.isEmpty())
                            name = userId;
                        // Asks the profile for a 128 by 128 picture URI, with an empty string when
                        // there is no matching profile.
                        String photoUrl = profile == null ? "" : profile.getProfilePictureUri(128, 128).toString();
                        Log.i(TAG, "set FacebookID: " + userId + "," + name + "," + photoUrl);
                        googleJNILib.setFacebookID(userId, name, userToken, photoUrl);
                    } else {
                        // A token with a missing or empty user id is reported to native code as a
                        // failed login.
                        Log.e(TAG, "Facebook user ID missing in cbLoginOK");
                        googleJNILib.onFacebookLoginFailed();
                    }
                } else {
                    // With no token the action only logs; native code gets neither success nor
                    // failure from this path.
                    Log.e(TAG, "Facebook access token null in cbLoginOK");
                }
            }
        };
        cbLoginFailed = new Runnable() {
            public void run() {
                Log.i(TAG, "login failed callback ");
                googleJNILib.onFacebookLoginFailed();
            }
        };
        cbLoginCanceled = new Runnable() {
            public void run() {
                Log.i(TAG, "login canceled callback");
                googleJNILib.onFacebookLoginCanceled();
            }
        };

        final Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();

                // An existing token skips the login UI. The success action is posted again to the
                // UI thread and cleared, but the failure and cancel actions set above stay in
                // place.
                if (token != null) {
                    Log.i(TAG, "token exist already");
                    if (cbLoginOK != null) {
                        activity.runOnUiThread(cbLoginOK);
                    }
                    cbLoginOK = null;
                    trackTA("token_exist");
                } else {
                    Log.i(TAG, "do login with read permissions");
                    trackTA("get_token");
                    // Asks for the email, gaming_profile and gaming_user_picture read permissions.
                    // The outcome comes back through handleActivityResult to the registered login
                    // callback and the trackers.
                    LoginManager.getInstance().logInWithReadPermissions(activity,
                            Arrays.asList("email", "gaming_profile", "gaming_user_picture"));
                }
            }
        });
    }

    public static void LogoutFacebook() {
        ContextManager.runOnUiThreadWithActivity(() -> {
            Log.i(TAG, "logout");
            LoginManager.getInstance().logOut();
        });
    }

    /**
     * Only contentUrl goes into the link content. The dialog is shown only when the SDK reports
     * that link sharing is available on this device.
     */
    public static void showShared(String title, String contentUrl, String imageUrl) {
        ContextManager.runOnUiThreadWithActivity(() -> {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(contentUrl))
                        .build();

                shareDialog.show(linkContent);
            }
        });
    }

    /**
     * Returns at once without a token. Otherwise it sends an asynchronous Graph GET to
     * /me/friends, and its callback handles the reply on completion.
     */
    static void loadFBFriendList() {
        if (AccessToken.getCurrentAccessToken() == null) {
            Log.i(TAG, "loadFBFriendList failed without valid token!");
            return; // already logged out
        }
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (null != error) {
                            Log.e(TAG, "loadFBFriendList error: " + error.getErrorMessage());
                            return;
                        }
                        try {
                            JSONObject data = response.getJSONObject();
                            JSONArray friendList = data.getJSONArray("data");
                            String friends = "";
                            Log.e(TAG, "loadFBFriendList error: " + response.toString());
                            // Builds "id:name," pairs and then strips the final comma. For
                            // example, friends {1, Ann} and {2, Bo} give "1:Ann,2:Bo," and then
                            // "1:Ann,2:Bo". An empty list sends nothing to native code.
                            for (int i = 0; i < friendList.length(); i++) {
                                JSONObject friend = (JSONObject) friendList.get(i);
                                friends += friend.getString("id") + ":";
                                friends += friend.getString("name") + ",";
                            }
                            if (friends.length() > 0)
                                googleJNILib.setFacebookFriends(friends.substring(0, friends.length() - 1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Same token-or-login path as LoginFacebook. Here the pending success action opens the friend
     * finder dialog, after checking again that a token and a valid activity exist when it runs.
     */
    public static void openFriendFinderDeepLink() {
        cbLoginOK = () -> {
            final Profile profile = Profile.getCurrentProfile();
            if (AccessToken.getCurrentAccessToken() != null && ContextManager.isActivityValid(ContextManager.getActivity())) {
                FriendFinderDialog dialog = new FriendFinderDialog(ContextManager.getActivity());
                // The dialog's result comes back through the shared CallbackManager, so it relies
                // on handleActivityResult like login does.
                dialog.registerCallback(callbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
                    @Override
                    public void onSuccess(FriendFinderDialog.Result result) {
                        //Player Finder dialog was closed
                        Log.e(TAG, "Player Finder Dialog closed");
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("GamingServicesFBCB", error.toString());
                    }
                });
                dialog.show();
            }
        };

        final Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                if (cbLoginOK != null)
                    activity.runOnUiThread(cbLoginOK);
                cbLoginOK = null;
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "gaming_profile", "gaming_user_picture"));
            }
        });
    }

    /**
     * Uploads the image to the media library under a fixed caption, with the game-room sharing
     * flag set to true. The completion goes to MediaUploadCallback in photo mode, and a missing
     * file is logged and not thrown.
     */
    private void uploadPhoto(Uri photoUri) {
        //## Creating a GamingImageUploader
        Application context = ContextManager.getApplication();
        GamingImageUploader gamingImageUploader = new GamingImageUploader(context);

        //## Uploading the photo to Facebook
        try {
            gamingImageUploader.uploadToMediaLibrary(
                    "My Test Image",      //caption
                    photoUri,                //The Uri of the photo to upload
                    true,                    //Should the photo be shared with a Facebook Game Room.
                    new MediaUploadCallback(context, false));
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Inner (non-static) class, so it is built from a FBSDK instance, as the upload methods do.
     * The isVideo flag picks which key holds the new media id in the Graph reply.
     */
    class MediaUploadCallback implements GraphRequest.Callback {
        private static final String TAG = "MediaUploadCallback";
        private boolean isVideo;
        private Context context;

        public MediaUploadCallback(Context context, boolean isVideo) {
            this.isVideo = isVideo;
            this.context = context;
        }

        @Override
        public void onCompleted(GraphResponse response) {
            // A failed upload is only logged; no toast is shown.
            if (response.getError() != null) {
                Log.e("MediaUploadCallback", "Media Upload Failed: " + response.getError().toString());
                return;
            } else {
                String idKey = this.isVideo ? "video_id" : "id";
                // optString returns an empty string when the key is absent, so the toast then
                // reads "Media ID: " with nothing after it.
                String mediaId = response.getJSONObject().optString(idKey);
                String message = "Upload Complete. Media ID: " + mediaId;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Video counterpart of uploadPhoto. It uses a fixed caption, and VideoUploadCallback handles
     * both progress and completion.
     */
    private void uploadVideo(Uri videoUri) {
        //## Creating a GamingVideoUploader
        Application context = ContextManager.getApplication();
        GamingVideoUploader gamingVideoUploader = new GamingVideoUploader(context);

        //## Uploading the streaming video to Facebook
        try {
            gamingVideoUploader.uploadToMediaLibrary(
                    "My Test Video",            //caption
                    videoUri,        //Uri of the video resource
                    new VideoUploadCallback(context));
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Adds progress reporting; completion handling is inherited with isVideo set to true.
     */
    class VideoUploadCallback extends MediaUploadCallback implements GraphRequest.OnProgressCallback {
        public VideoUploadCallback(Context context) {
            super(context, true);
        }

        // OnProgressCallback
        @Override
        public void onProgress(long current, long max) {
            // Computes the percentage in double before rounding, for example 512 of 1024 bytes
            // gives 50.
            int percent = (int) Math.round(100.0 * current / max);
        }
        // MediaUploadCallback in base class
    }

    public static void ShowFaceBookGameGameInvit() {
        // Posts openFriendFinderDeepLink to the UI thread. That method then posts its own work
        // again through activity.runOnUiThread.
        ContextManager.runOnUiThreadWithActivity(FBSDK::openFriendFinderDeepLink);
    }

    public static void FBLogEvent(String eventName) {
        // Runs on the analytics thread and returns quietly if the SDK is not initialized yet.
        // Nothing is logged unless a valid activity exists.
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                if (!FacebookSdk.isInitialized()) {
                    return;
                }
                Activity activity = ContextManager.getActivity();
                if (ContextManager.isActivityValid(activity)) {
                    fbLogger.logEvent(eventName);
                    // The same event name is also sent to the AdWords conversion reporter as the
                    // conversion value, flagged as repeatable so each call is reported.
                    AdWordsConversionReporter.reportWithConversionId(
                            activity,
                            "YOUR_CONVERSION_ID",
                            "YOUR_CONVERSION_LABEL",
                            eventName,
                            true
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }
    public static void FBRevenueLogEvent(String itemName, double revenue) {
        Log.i(TAG, " ======================== " + revenue + " " + itemName);

        // The parameter bundle is built on the calling thread and then captured by the analytics
        // task.
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "USD");
        parameters.putString("fb_content_type", itemName);
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                // Three events per call: a USD purchase, a "buy_coin" event that takes the revenue
                // as its value, and an event named after the item. BigDecimal.valueOf goes through
                // Double.toString, so 4.99 is logged as 4.99 rather than its binary expansion.
                // Unlike FBLogEvent there is no initialization check; if fbLogger is still null,
                // the exception is caught and logged.
                fbLogger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance("USD"), parameters);
                fbLogger.logEvent("buy_coin", revenue);
                fbLogger.logEvent(itemName);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }
    /**
     * Logs the standard level-achieved event with the level name as its fb_level parameter; any
     * failure is only logged.
     */
    public static void logAchieveLevelEvent(String levelName){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_level",levelName);
                fbLogger.logEvent("fb_mobile_level_achieved",bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }
    /**
     * Ad impressions and clicks below use the same ad_type parameter and differ only in the event
     * name.
     */
    public static void logAdImpressionEvent(String adType){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("ad_type",adType);
                fbLogger.logEvent("AdImpression",bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }

    public static void logAdClickEvent(String adType){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("ad_type",adType);
                fbLogger.logEvent("AdClick",bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }

    /**
     * The boolean is sent as the integer 1 or 0 because the fb_success parameter is numeric.
     */
    public static void logCompleteTutorialEvent(String contentData,String contentID,boolean success){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content",contentData);
                bundle.putString("fb_content_id",contentID);
                bundle.putInt("fb_success",success ? 1 : 0);
                fbLogger.logEvent("fb_mobile_tutorial_completion",bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }

    /**
     * ratingValue is passed as the event's value to sum, and the rating scale goes in as
     * fb_max_rating_value.
     */
    public static void logRateEvent(String contentType,String contentData,String contentID,int maxRatingValue,double ratingValue){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content_type",contentType);
                bundle.putString("fb_content",contentData);
                bundle.putString("fb_content_id",contentID);
                bundle.putInt("fb_max_rating_value",maxRatingValue);
                fbLogger.logEvent("fb_mobile_rate",ratingValue,bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }

    /**
     * predictedLTV becomes the event's value to sum, with order id and currency as parameters.
     */
    public static void logSubscribeEvent(String orderID,String currency,double predictedLTV){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_order_id",orderID);
                bundle.putString("fb_currency",currency);
                fbLogger.logEvent("Subscribe",predictedLTV,bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }
    /**
     * Logs the achievement-unlocked event with the description as its only parameter; any failure
     * is only logged.
     */
    public static void logUnlockAchievementEvent(String description){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_description",description);
                fbLogger.logEvent("fb_mobile_achievement_unlocked",bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }
    /**
     * numItems is sent as given; paymentInfoAvailable is sent as 1 or 0, and value is the event's
     * value.
     */
    public static void logInitiateCheckoutEvent
            (String contentData , String contentID , String contentType , int numItems , boolean paymentInfoAvailable , String currency , double value){
        ContextManager.runOnAnalyticsThread(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content",contentData);
                bundle.putString("fb_content_id",contentID);
                bundle.putString("fb_content_type",contentType);
                bundle.putInt("fb_num_items",numItems);
                bundle.putInt("fb_payment_info_available",paymentInfoAvailable ? 1 : 0);
                bundle.putString("fb_currency",currency);
                fbLogger.logEvent("fb_mobile_initiated_checkout",value,bundle);
            } catch (Exception e) {
                Log.e(TAG, "FB log exception ", e);
            }
        });
    }

    /**
     * Reports one step of the Facebook login to TASDK as a "client_login" event. Callers pass
     * "get_token", "token_exist", "canceled" or "error:" followed by the exception message as the
     * action.
     */
    private static void trackTA(String action) {
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("account_type", "Facebook");
        map.put("step", "auth_process");
        map.put("action", action);
        TASDK.trackEvent("client_login", map);
    }
}
