/*
 * Bridges the game's native layer (googleJNILib) to Google Play Games v2 sign-in, achievements and
 * leaderboards, the Play in-app review flow and UMP ad consent. Interactive login (LoginGoogleGame
 * to doSignIn) and background relogin (doSignInSilent) both finish in fetchCredentialAndServe,
 * which requests a server auth code and the current player, then hands the result to
 * OnGoogleLoginResult callbacks. Achievement and leaderboard entry points act at once when the
 * cached sAuthenticated flag is true; otherwise they queue a LoginForNextAction subclass behind a
 * silent relogin, which runs the action after success. The default login handler also tries to get
 * a Game Stats auth code and parks it in StatsCodeHandoff, keyed by the login auth code, until
 * takeGameStatsAuthCode collects it. Shared state lives in static fields, touched from UI-thread
 * posts and Play task listeners.
 */
package com.telneza.Kickoff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleSDK {


    private final static String TAG = "GoogleSDK";
    private final static String TAG_REVIEW = "GoogleReview";

    /**
     * Fixed leaderboard ID used by both the weekly fans submit path and the weekly fans show path.
     */
    static final String GOOGLE_PLAY_WEEKLY_FANS_LEADERBOARD_ID = "CgkI2qLP4LYWEAIQCA";


    private static String m_adid = "";

    /**
     * Request codes passed to startActivityForResult when launching the Play Games achievements
     * and leaderboard screens.
     */
    static final int RC_ACHIEVEMENT_UI = 9003;
    static final int RC_LEADERBOARD_UI = 9004;

    // Callback of the current interactive sign-in.
    private static OnGoogleLoginResult loginCallback;

    // Request code for the Google Play Services availability check.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Created lazily by the first review() call that gets past the activity check, then reused by
     * later calls.
     */
    private static ReviewManager reviewManager;

    /**
     * Result sink for one sign-in attempt. fetchCredentialAndServe calls onSuccess with the server
     * auth code, the player's display name, the resized avatar URL and an empty extraJson. Its
     * error paths call onFailed, and a canceled player lookup calls onCanceled.
     */
    interface OnGoogleLoginResult {
        public void onSuccess(String gameAuthCode, String playerName, String headUrl, String extraJson);
        public void onFailed();
        public void onCanceled();
    }

    /**
     * One instance shared by deliverLoginWithStats, which fills it, and takeGameStatsAuthCode,
     * which drains it.
     */
    private final static StatsCodeHandoff statsCodeHandoff = new StatsCodeHandoff();

    /**
     * Removes and returns the Game Stats code stored for session, the login auth code the native
     * side received through setGoogleID. Returns "" when none is stored, so a second call for the
     * same session gets "".
     */
    public static String takeGameStatsAuthCode(String session) {
        return statsCodeHandoff.take(session);
    }

    /**
     * Delivers a successful login to native code only after trying to get a Game Stats server auth
     * code, so the native side can then call takeGameStatsAuthCode with the same session. With no
     * valid activity it delivers at once and caches nothing. Otherwise a five-second main-thread
     * timeout races the Play request, and StatsCodeHandoff.complete lets whichever reaches it
     * first run deliver. setGoogleID therefore runs once per call.
     */
    private static void deliverLoginWithStats(final String session, final String playerName,
                                 final String headUrl, final String extraJson) {
        final Runnable deliver = () -> googleJNILib.setGoogleID(session, playerName, headUrl, extraJson);
        final Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity)) {
            deliver.run();
            return;
        }
        // Shared by the timeout, the completion listener and the catch block; complete() flips it
        // with compareAndSet, so only the first of the three delivers.
        final AtomicBoolean done = new AtomicBoolean();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (!done.get()) {
                Log.w(TAG, "Game Stats code timed out; continuing login");
            }
            // The timeout always passes an empty code. If the listener has already delivered, done
            // is set and complete() returns without caching or delivering.
            statsCodeHandoff.complete(session, "", done, deliver);
        };
        // If Play has not answered within 5000 ms, login goes on without a Game Stats code, and a
        // code that arrives later is dropped because done is already set.
        handler.postDelayed(timeout, 5000L);
        try {
            // Uses a separate client ID from the login credential, with forced token refresh and
            // no extra scopes.
            PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(activity.getString(R.string.game_stats_server_client_id),
                    true, Collections.emptyList())
                .addOnCompleteListener(task -> {
                    // Cancels the pending timeout. If the timeout has already fired, the done flag
                    // still blocks a second delivery.
                    handler.removeCallbacks(timeout);
                    // A failed task or a null result yields "", which complete() does not cache
                    // but still delivers on.
                    final String gameStatsCode = task.isSuccessful() && task.getResult() != null
                            ? task.getResult().getAuthCode() : "";
                    if (!(task.isSuccessful() && task.getResult() != null)) {
                        Log.w(TAG, "Game Stats code unavailable; continuing login");
                    }
                    statsCodeHandoff.complete(session, gameStatsCode, done, deliver);
                });
        } catch (Exception e) {
            // If building or sending the request throws, the timeout is cancelled and login is
            // delivered right away with no Game Stats code.
            handler.removeCallbacks(timeout);
            Log.w(TAG, "Game Stats code request failed; continuing login");
            statsCodeHandoff.complete(session, "", done, deliver);
        }
    }



    // Whether PlayGamesSdk.initialize() has already been called.
    // Initialized lazily on first use.
    private static boolean sSdkInitialized = false;

    // Result of the last isAuthenticated() probe; null until the first
    // probe completes.
    private static volatile Boolean sAuthenticated = null;

    // Collapses concurrent doSignInSilent calls into one isAuthenticated()
    // + fetchCredentialAndServe() round-trip. Extra callers accumulate here
    // and are flushed (succeed/fail) together when the single in-flight
    // probe completes.
    private static final ArrayList<OnGoogleLoginResult> sPendingSilent =
            new ArrayList<>(4);
    /**
     * True from the moment a silent probe starts until its listener runs or the catch block resets
     * it. While it is true, new silent callers join sPendingSilent instead of starting a second
     * probe.
     */
    private static boolean sSilentInFlight = false;

    /**
     * Idempotent. It falls back to the ContextManager activity when the argument is null. If no
     * activity is available or initialize throws, the flag stays false, so the next caller tries
     * again.
     */
    private static void ensureSdkInitialized(Activity activity) {
        if (sSdkInitialized) {
            return;
        }
        try {
            Activity targetActivity = activity != null ? activity : ContextManager.getActivity();
            if (targetActivity != null) {
                PlayGamesSdk.initialize(targetActivity);
                sSdkInitialized = true;
                Log.i(TAG, "PlayGamesSdk initialized");
            }
        } catch (Exception e) {
            Log.e(TAG, "PlayGamesSdk initialize exception " + e);
        }
    }

    /**
     * True only after a probe has reported authenticated. Both null (never probed) and false read
     * as signed out, which sends achievement and leaderboard calls down the relogin path.
     */
    private static boolean isGoogleGameSignedIn() {
        return Boolean.TRUE.equals(sAuthenticated);
    }

    /**
     * Checks success and a non-null result before reading the flag, so a failed task counts as not
     * authenticated instead of throwing from getResult.
     */
    private static boolean isAuthenticated(Task<AuthenticationResult> task) {
        return task.isSuccessful()
                && task.getResult() != null
                && task.getResult().isAuthenticated();
    }


    // Performs the interactive sign-in flow if the player is not yet
    // authenticated. On success / failure / canceled, the supplied handler
    // is invoked.
    private static void doSignIn(OnGoogleLoginResult callback) {
        // The result listeners read the static loginCallback rather than the callback argument, so
        // a newer doSignIn that overwrites it before completion receives both outcomes.
        Log.i(TAG, "do sign in");
        try {
            final Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity)) {
                if (callback != null) callback.onFailed();
                return;
            }
            // Stored statically because onSignInCanceled and onSignInFailed read it. It is never
            // cleared after use.
            loginCallback = callback;

            ensureSdkInitialized(activity);
            GamesSignInClient gsc = PlayGames.getGamesSignInClient(activity);
            // The listener is bound to the activity, so the Tasks API drops it if the activity
            // stops before the probe answers, and then no callback fires.
            gsc.isAuthenticated().addOnCompleteListener(activity, task -> {
                sAuthenticated = isAuthenticated(task);
                // Already authenticated: the sign-in UI is skipped and the flow goes straight to
                // the credential fetch for the current callback only.
                if (isGoogleGameSignedIn()) {
                    // A null loginCallback becomes a null list, which fetchCredentialAndServe
                    // treats as having no listeners: it only tracks "emptyCallback".
                    List<OnGoogleLoginResult> onlyCurrent = loginCallback == null
                            ? null
                            : Collections.singletonList(loginCallback);
                    fetchCredentialAndServe(onlyCurrent);
                    return;
                }
                Log.i(TAG, "GoogleGame not authenticated, interactive signIn");
                // signIn shows the Play Games sign-in UI. Its outcome sets sAuthenticated again
                // before branching.
                gsc.signIn().addOnCompleteListener(activity, signInTask -> {
                    sAuthenticated = isAuthenticated(signInTask);
                    if (isGoogleGameSignedIn()) {
                        List<OnGoogleLoginResult> onlyCurrent = loginCallback == null
                                ? null
                                : Collections.singletonList(loginCallback);
                        fetchCredentialAndServe(onlyCurrent);
                    } else if (signInTask.isCanceled()) {
                        Log.i(TAG, "GoogleGame login canceled");
                        trackTA("canceled");
                        onSignInCanceled();
                    } else {
                        Log.i(TAG, "GoogleGame signIn failed " + signInTask.getException());
                        trackTA("signIn_failed");
                        onSignInFailed();
                    }
                });
            });
        } catch (Exception e) {
            Log.i(TAG, "do sign in exception " + e);
            trackTA(e.getMessage());
            if (callback != null) callback.onFailed();
        }
    }

    // Background / silent relogin. Never launches a Google sign-in UI:
    // if the SDK reports the user is not authenticated, all waiting
    // callbacks are failed.
    private static void doSignInSilent(OnGoogleLoginResult callback, final String tag) {
        try {
            final Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity)) {
                Log.i(TAG, tag + " relogin: activity invalid, backoff");
                if (callback != null) callback.onFailed();
                return;
            }
            // Collapse concurrent callers into a single isAuthenticated() probe.
            if (sSilentInFlight) {
                // A null callback is not queued. The running probe still updates sAuthenticated
                // for every later caller.
                if (callback != null) sPendingSilent.add(callback);
                return;
            }
            // Set before the async probe and cleared only in its listener or in the catch block,
            // so every exit path must reset it.
            sSilentInFlight = true;
            Log.i(TAG, tag + " relogin: checking platform auth");
            ensureSdkInitialized(activity);
            // Not activity-scoped: the probe must always answer, even after the activity stops,
            // or the flag would stay set and later callers would queue forever.
            PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(task -> {
                    // Cleared before serving, so a caller arriving while callbacks run starts a
                    // fresh probe rather than joining a queue that has already been copied.
                    sSilentInFlight = false;
                    // Takes a snapshot and empties the queue so no caller is served twice. For
                    // example, if A starts the probe while B and C arrive, the queue holds [B, C]
                    // and the served list becomes [A, B, C].
                    final ArrayList<OnGoogleLoginResult> callbacks =
                            new ArrayList<>(sPendingSilent);
                    sPendingSilent.clear();
                    // The caller that started the probe is served first.
                    if (callback != null) callbacks.add(0, callback);
                    sAuthenticated = isAuthenticated(task);
                    if (isGoogleGameSignedIn()) {
                        Log.i(TAG, tag + " relogin success, serve " + callbacks.size() + " pending");
                        fetchCredentialAndServe(callbacks);
                    } else {
                        final Exception exception = task.getException();
                        // Builds the tracking label from the exception class, adding the status
                        // for ApiException. An ApiException with status 8 gives "ApiException_8",
                        // tracked as "relogin_failed_ApiException_8". With no exception the label
                        // is "not_authenticated".
                        String errKind = exception != null
                                ? exception.getClass().getSimpleName()
                                : "not_authenticated";
                        if (exception instanceof ApiException) {
                            errKind = errKind + "_" + ((ApiException) exception).getStatusCode();
                        }
                        Log.w(TAG, tag + " relogin failed: " + errKind);
                        trackTA(tag + "_failed_" + errKind);
                        for (OnGoogleLoginResult r : callbacks) {
                            if (r != null) r.onFailed();
                        }
                    }
                });
        } catch (Exception e) {
            // Resets the flag and fails both this caller and everything queued, so no one waits on
            // a probe that never started.
            sSilentInFlight = false;
            Log.i(TAG, tag + " relogin exception " + e);
            trackTA(tag + "_failed_exception");
            if (callback != null) callback.onFailed();
            for (OnGoogleLoginResult r : sPendingSilent) {
                if (r != null) r.onFailed();
            }
            sPendingSilent.clear();
        }
    }

    // Shared post-auth step: obtain the server auth code and then fetch the
    // player profile (display name + avatar) for the callbacks.
    private static void fetchCredentialAndServe(final List<OnGoogleLoginResult> callbacks) {
        // Two async steps, a server auth code and then the current player, each able to fail every
        // callback. The same auth code and profile go to every callback in the list, in list
        // order.
        final Activity activity = ContextManager.getActivity();
        // Computed once. A null or empty list still runs the whole fetch; only the end result
        // differs.
        final boolean noListeners = callbacks == null || callbacks.isEmpty();
        // Without a valid activity no request is made and every non-null callback fails.
        if (!ContextManager.isActivityValid(activity)) {
            if (!noListeners) {
                for (OnGoogleLoginResult r : callbacks) {
                    if (r != null) r.onFailed();
                }
            }
            return;
        }

        ensureSdkInitialized(activity);
        // Login credential: the R.string.server_client_id client, no forced refresh, EMAIL and
        // OPEN_ID scopes. This code becomes gameAuthCode in onSuccess and later the session key
        // for StatsCodeHandoff.
        PlayGames.getGamesSignInClient(activity)
            .requestServerSideAccess(activity.getString(R.string.server_client_id),
                false, Arrays.asList(AuthScope.EMAIL, AuthScope.OPEN_ID))
            .addOnCompleteListener(activity, credentialTask -> {
                if (!credentialTask.isSuccessful()) {
                    final Exception e = credentialTask.getException();
                    String errKind = e != null ? e.getClass().getSimpleName() : "unknown";
                    Log.w(TAG, "requestServerSideAccess failed: " + errKind);
                    trackTA("server_access_failed_" + errKind);
                    if (!noListeners) {
                        for (OnGoogleLoginResult r : callbacks) {
                            if (r != null) r.onFailed();
                        }
                    }
                    return;
                }
                final String serverAuthCode = credentialTask.getResult().getAuthCode();
                Log.i(TAG, "googlegame server auth code fetched");
                // Second step: the player supplies the display name and avatar passed alongside
                // the auth code.
                PlayGames.getPlayersClient(activity).getCurrentPlayer()
                    .addOnSuccessListener(player -> {
                        Log.i(TAG, "GoolgeGame id is " + player.getPlayerId());
                        // With no listeners the player is still fetched, but only the
                        // "emptyCallback" event is recorded.
                        if (noListeners) {
                            trackTA("emptyCallback");
                            return;
                        }
                        final String headurl = parsePlayerHeadUrl(player);
                        final String extraJson = "";
                        // Each LoginForNextAction subclass runs its deferred action inside
                        // onSuccess, so this loop also triggers queued achievement and leaderboard
                        // work.
                        for (OnGoogleLoginResult r : callbacks) {
                            if (r != null) {
                                r.onSuccess(serverAuthCode, player.getDisplayName(),
                                    headurl, extraJson);
                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        // A failure to load the player fails all callbacks, even though the auth
                        // code was already obtained.
                        Log.i(TAG, "failed to get GoolgeGame id " + e.getMessage());
                        trackTA(e.getMessage());
                        if (!noListeners) {
                            for (OnGoogleLoginResult r : callbacks) {
                                if (r != null) r.onFailed();
                            }
                        }
                    })
                    .addOnCanceledListener(() -> {
                        // Cancellation of the player lookup maps to onCanceled rather than
                        // onFailed.
                        Log.i(TAG, "Google login canceled");
                        if (!noListeners) {
                            for (OnGoogleLoginResult r : callbacks) {
                                if (r != null) r.onCanceled();
                            }
                        }
                    });
            });
    }

    /**
     * Returns "" when the player has no icon. Otherwise it forces the "sz" query parameter to 128.
     * For example "…/a.jpg?sz=96&k=v" becomes "…/a.jpg?sz=128&k=v", and "…/a.jpg" becomes
     * "…/a.jpg?sz=128".
     */
    private static String parsePlayerHeadUrl(Player player) {
        if (!player.hasIconImage()) {
            return "";
        }
        Uri photoUrl = player.getIconImageUri();
        final String headurlKey = "sz";
        Set<String> uriKeys = photoUrl.getQueryParameterNames();
        if (uriKeys.contains(headurlKey)) {
            // Uri.Builder cannot replace a single parameter, so the query is cleared and rebuilt.
            // getQueryParameter returns only the first value, so a repeated key keeps one value.
            Uri.Builder builder = photoUrl.buildUpon().clearQuery();
            for (String key : uriKeys) {
                builder.appendQueryParameter(key, (key.equals(headurlKey)) ? "128" : photoUrl.getQueryParameter(key));
            }
            photoUrl = builder.build();
        } else {
            photoUrl = photoUrl.buildUpon().appendQueryParameter(headurlKey, "128").build();
        }
        String headurl = photoUrl.toString();
        Log.i(TAG, "googel headurl is " + headurl);
        return headurl;
    }

    public static void LoginGooglePlus()
    {

    }

    public static void LogoutGooglePlus()
    {

    }

    /**
     * Eager entry point for the same initialization every flow otherwise performs lazily.
     */
    public static void initialize(Activity activity) {
        ensureSdkInitialized(activity);
    }


    public static void gotoPlayStore(String fallbackUrl)
    {
        Activity activity = ContextManager.getActivity();
        // With no activity it returns without trying either target.
        if (activity == null)
        {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + KickoffUtil.getAndroidPackageName()));

        // Open the store app if one can handle the intent, else fall back to the link
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
        else
        {
            KickoffUtil.openLink(activity, fallbackUrl);
        }
    }

    /**
     * True only when isGooglePlayServicesAvailable reports SUCCESS. Any other status, an invalid
     * activity or an exception gives false.
     */
    public static boolean checkPlayServices() {
        try {
            // Google Play Services
            int status = 0;
            final Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity))
            {
                return false;
            }
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            status = apiAvailability.isGooglePlayServicesAvailable(activity);
            Log.i(TAG, "isGooglePlayServicesAvailable " + status);
            if (status == ConnectionResult.SUCCESS) {
                return true;
            }
            if (apiAvailability.isUserResolvableError(status)) {
                return false;
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "checkPlayServices: ", e);
        }
        return false;
    }

    /**
     * Reports to native through onCompeleteGoogleReview: 1 whenever it falls back to the store
     * page, 0 when the review flow launches and completes. If the activity is invalid, nothing is
     * reported.
     */
    public static void review()
    {
        // Without Play Services the review API is not tried; the store page opens and 1 is
        // reported at once.
        if (!checkPlayServices())
        {
            gotoPlayStore("");
            googleJNILib.onCompeleteGoogleReview(1);
            Log.i(TAG_REVIEW, "Google Play Services not avaliable!!!!!!!!!!");
            return;
        }
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
        {
            return;
        }
        if (reviewManager == null)
        {
            reviewManager = ReviewManagerFactory.create(activity);
        }
        reviewManager.requestReviewFlow()
            .addOnCompleteListener(requestTask -> {
                // A failed request is reported once, by the failure listener below.
                if (!requestTask.isSuccessful()) {
                    // On failure both this listener and the failure listener below run; this
                    // branch only logs, so native is told once.
                    Exception exception = requestTask.getException();
                    Log.i(TAG_REVIEW, "Google review task Failed "
                            + (exception == null ? "" : exception.toString()));
                    return;
                }
                // The request is async, so the activity is checked again before launching. If it
                // has gone, native receives no result.
                final ReviewInfo reviewInfo = requestTask.getResult();
                Activity current = ContextManager.getActivity();
                if (!ContextManager.isActivityValid(current)) return;
                // Launch failure goes to the store page with result 1. The completion listener
                // then sees an unsuccessful task and returns.
                reviewManager.launchReviewFlow(current, reviewInfo)
                    .addOnFailureListener(e -> {
                        gotoPlayStore("");
                        googleJNILib.onCompeleteGoogleReview(1);
                        Log.i(TAG_REVIEW, "Google launchReviewFlow Failed " + (e != null ? e.toString() : ""));
                    })
                    .addOnCompleteListener(launchTask -> {
                        // A failed launch was reported by the failure listener above.
                        if (!launchTask.isSuccessful()) return;
                        // A no-op review flow shows nothing, so fall back to the store page.
                        if (reviewInfo.toString().contains("isNoOp=true")) {
                            gotoPlayStore("");
                            googleJNILib.onCompeleteGoogleReview(1);
                            return;
                        }
                        // 0 only means the flow ran; the review API does not reveal whether the
                        // player rated.
                        googleJNILib.onCompeleteGoogleReview(0);
                    });
            })
            .addOnFailureListener(e -> {
                gotoPlayStore("");
                googleJNILib.onCompeleteGoogleReview(1);
                Log.i(TAG_REVIEW, "requestReviewFlow Failed " + (e != null ? e.toString() : ""));
            });
    }

    /**
     * Starts a new interactive login: clears cached Game Stats codes, then posts doSignIn with the
     * default handler to the UI thread. If posting throws, only a log line results and native gets
     * no callback.
     */
    public static void LoginGoogleGame() {
        // New login session: drop any Game Stats codes cached for the
        // previous session.
        statsCodeHandoff.clear();
        try {
            ContextManager.runOnUiThread( () ->
            {
                Log.v(TAG, "login only");
                doSignIn(getDefaultSignInHanlder());
            });
        }
        catch (Exception e)
        {
            Log.v(TAG, "login exception");
        }
    }

    // Background sign-in: probe isAuthenticated() and record the result
    // WITHOUT surfacing any Google UI.
    public static void silentSignIn() {
        // Only refreshes sAuthenticated and records an event; it serves no callbacks and shows no
        // UI. It skips the sSilentInFlight gate, so it can run alongside a relogin probe, and its
        // listener is bound to the activity.
        try {
            ContextManager.runOnUiThread(() -> {
                final Activity activity = ContextManager.getActivity();
                if (!ContextManager.isActivityValid(activity)) return;
                ensureSdkInitialized(activity);
                PlayGames.getGamesSignInClient(activity).isAuthenticated()
                    .addOnCompleteListener(activity, task -> {
                        sAuthenticated = isAuthenticated(task);
                        if (isGoogleGameSignedIn()) {
                            Log.i(TAG, "silentSignIn: platform auth OK");
                            trackTA("silent_success");
                        } else {
                            final Exception exception = task.getException();
                            final String errKind = exception != null
                                    ? exception.getClass().getSimpleName() : "not_authenticated";
                            Log.i(TAG, "silentSignIn: not authenticated (" + errKind + ")");
                            trackTA("silent_failed_" + errKind);
                        }
                    });
            });
        } catch (Exception e) {
            Log.v(TAG, "silentSignIn exception " + e);
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * sAuthenticated is left as it was, so calls that check it behave as before logout.
     */
    public static void LogoutGoogleGame() {
        // Play Games v2 has no signOut(); only cached Game Stats codes are cleared.
        statsCodeHandoff.clear();
        Log.i(TAG, "googlegame logout: v2 has no signOut, no-op");
    }

    public static boolean isGooglePlusLogin()
    {
        return false;
    }


    /**
     * Shows achievements directly when sAuthenticated is true. Otherwise it runs a silent relogin
     * whose handler shows them after success; a failed relogin does nothing visible because the
     * handler's onFailed is empty.
     */
    public static void ShowGoogleAchievement() {
        try {
            ContextManager.runOnUiThreadWithActivity(() ->
            {
                if (isGoogleGameSignedIn())
                {
                    doShowGoogleAchievement();
                }
                else
                {
                    Log.v(TAG, "login for show achievement");
                    doSignInSilent(getShowAchievementSignInHanlder(), "relogin");
                }
            });
        }
        catch (Exception e)
        {
            Log.v(TAG, "logout exception");
        }
    }


    /**
     * Same pattern as showing achievements. When signed out, the arguments are captured in a
     * LoginForUploadArchievement and applied only if the silent relogin succeeds.
     */
    public static void uploadAchievement(final String archievementId, final boolean isincrement, final int currentSteps, final int targetSteps) {
        try {
            ContextManager.runOnUiThreadWithActivity(() ->
            {
                if (isGoogleGameSignedIn())
                {
                    Log.v(TAG, "uploadAchievement:" + archievementId);
                    doUploadArchievement(archievementId, isincrement, currentSteps, targetSteps);
                }
                else
                {
                    Log.v(TAG, "login for upload achievement");
                    doSignInSilent(getUploadArchievementHandler(archievementId,isincrement,currentSteps,targetSteps), "relogin");
                }
            });
        }
        catch (Exception e)
        {
            Log.v(TAG, "logout exception");
        }
    }

    /**
     * Posts the score for the fixed weekly fans board. Sign-in handling happens in
     * submitScoreToGooglePlayLeaderboard on the UI thread.
     */
    public static void submitScoreToGooglePlayWeeklyFansLeaderboard(final long score) {
        try {
            ContextManager.runOnUiThreadWithActivity(() ->
                    submitScoreToGooglePlayLeaderboard(GOOGLE_PLAY_WEEKLY_FANS_LEADERBOARD_ID, score));
        }
        catch (Exception e)
        {
            Log.v(TAG, "logout exception");
        }
    }

    /**
     * Opens the given leaderboard directly when signed in. Otherwise it relogs silently and opens
     * it from the handler's onSuccess.
     */
    public static void showGooglePlayLeaderboard(final String leaderboardId) {
        try {
            ContextManager.runOnUiThreadWithActivity(() -> {
                if (isGoogleGameSignedIn()) {
                    doShowLeaderboard(leaderboardId);
                } else {
                    Log.v(TAG, "login for show leaderboard");
                    doSignInSilent(getShowLeaderBoardHandler(leaderboardId), "relogin");
                }
            });
        } catch (Exception e) {
            Log.v(TAG, "logout exception");
        }
    }

    public static void showGooglePlayWeeklyFansLeaderboard() {
        showGooglePlayLeaderboard(GOOGLE_PLAY_WEEKLY_FANS_LEADERBOARD_ID);
    }




    /**
     * Runs on the UI thread. It submits directly if signed in; otherwise the board and score wait
     * in a LoginForSubmitScoreLeaderBoard until a silent relogin succeeds.
     */
    private static void submitScoreToGooglePlayLeaderboard(final String leaderBoardId, final long score)
    {
        Log.i(TAG, "Start submit score to GooglePlay Leaderboard..");
        if (isGoogleGameSignedIn())
        {
            doSubmitScoreToLeaderboard(leaderBoardId, score);
        }
        else
        {
            Log.v(TAG, "login for show submit score");
            doSignInSilent(getSubmitScoreLeaderBoardHandler(leaderBoardId, score), "relogin");
        }
    }

    /**
     * The intent arrives asynchronously, so the current activity is read again before launching
     * with RC_ACHIEVEMENT_UI.
     */
    private static void doShowGoogleAchievement()
    {
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
        {
            return;
        }
        PlayGames.getAchievementsClient(activity).getAchievementsIntent()
            .addOnSuccessListener(intent -> {
                Activity current = ContextManager.getActivity();
                if (!ContextManager.isActivityValid(current)) return;
                current.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
            });
    }

    /**
     * Checks the inputs, then sends at most one Play call. Steps are clamped to [0, targetSteps]:
     * incremental 12 of 10 sends setSteps(id, 10) and -3 of 10 sends nothing, while standard 5 of
     * 10 sends nothing and 10 of 10 unlocks. targetSteps of 0 or less returns early. setSteps
     * carries the absolute count, not a delta.
     */
    private static void doUploadArchievement(String achievementId, boolean isincrement,
                                            int currentSteps, int targetSteps)
    {
        try {
            Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity))
            {
                return;
            }

            if (achievementId == null || achievementId.isEmpty()) {
                Log.v(TAG, "Achievement ID is empty");
                return;
            }

            // 校验targetSteps，防止无效调用
            if (targetSteps <= 0) {
                Log.v(TAG, "Invalid targetSteps=" + targetSteps + ", achievementId=" + achievementId);
                return;
            }

            // currentSteps 限制在 [0, targetSteps] 范围内，防止越界
            currentSteps = Math.max(0, Math.min(currentSteps, targetSteps));

            if (isincrement) {
                // 增量成就：steps 大于 0 才调用
                if (currentSteps > 0) {
                    PlayGames.getAchievementsClient(activity)
                            .setSteps(achievementId, currentSteps);
                    Log.v(TAG, "Set incremental achievement steps: " + achievementId 
                            + ", steps=" + currentSteps + "/" + targetSteps);
                }
            } else {
                // 标准成就：只有达到目标时才解锁
                if (currentSteps >= targetSteps) {
                    PlayGames.getAchievementsClient(activity)
                            .unlock(achievementId);
                    Log.v(TAG, "Unlock standard achievement: " + achievementId);
                }
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "update archivement exception " + e.toString());
        }
    }


    /**
     * Uses submitScoreImmediate. The outcome is only logged: no retry and no native callback.
     */
    private static void doSubmitScoreToLeaderboard(String leaderBoardId, long score)
    {
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
        {
            return;
        }
        PlayGames.getLeaderboardsClient(activity)
            .submitScoreImmediate(leaderBoardId, score)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.i(TAG, "Submit leaderboard score succeed : " + score);
                } else {
                    Log.w(TAG, "Submit leaderboard score failed : " + score);
                }
            });
    }

    /**
     * Notified by setupUMP when consent allows ad requests.
     */
    public interface OnUMPConsentInfoUpdateListener {
        void onConsentInfoUpdateSuccess();
    }

    /**
     * Set through setConsentInfoUpdateListener. Notified on each setupUMP completion that permits
     * ads.
     */
    private static OnUMPConsentInfoUpdateListener consentInfoUpdateListener;
    private static ConsentInformation consentInformation;
    /**
     * False until setupUMP has assigned consentInformation; after that it follows canRequestAds.
     */
    public static boolean umpPermit() {
        return consentInformation != null && consentInformation.canRequestAds();
    }
    /**
     * Requests a consent info update, then loads and shows the form if one is required. When the
     * form step ends with ads allowed, it fetches the ad ID and notifies the listener. If the
     * update request fails, the error is only logged and the listener is not called. The debug
     * settings are built with no options set.
     */
    public static void setupUMP()
    {
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity)) {
            return;
        }
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity).build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (FormError formError) -> {
                    if (formError != null) {
                        Log.w("UMP", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                    // Checked whatever the form result, since consent stored earlier can already
                    // allow ads.
                    if (umpPermit()) {
                        Log.d(TAG, "setupUMP: completed");

                        AdsAgent.getDeviceADID();
                        if (consentInfoUpdateListener != null) {
                            consentInfoUpdateListener.onConsentInfoUpdateSuccess();
                        }
                    } else {
                        Log.i("UMP", "can not request ads due to ump policy");
                    }
                }),
                (FormError requestError) -> {
                    // A failed consent update skips the form and the listener.
                    Log.w("UMP", String.format("%s: %s", requestError.getErrorCode(), requestError.getMessage()));
                }
                );
    }
    public static void setConsentInfoUpdateListener(OnUMPConsentInfoUpdateListener listener) {
        consentInfoUpdateListener = listener;
    }

    /**
     * Uses the activity captured before the async intent request to launch with RC_LEADERBOARD_UI.
     */
    static void doShowLeaderboard(String leaderboardId)
    {
        Activity activity = ContextManager.getActivity();
        if (!ContextManager.isActivityValid(activity))
        {
            return;
        }
        PlayGames.getLeaderboardsClient(activity)
            .getLeaderboardIntent(leaderboardId)
            .addOnSuccessListener(intent ->
                activity.startActivityForResult(intent, RC_LEADERBOARD_UI));
    }

    /**
     * Forwards to the most recent interactive sign-in callback, which doSignIn's signIn listener
     * uses on cancellation.
     */
    public static void onSignInCanceled() {
        if (loginCallback != null) {
            loginCallback.onCanceled();
        }
    }
    /**
     * Counterpart for failure, also reached from doSignIn's signIn listener.
     */
    public static void onSignInFailed() {
        if (loginCallback != null) {
            loginCallback.onFailed();
        }
    }


    /**
     * On success it goes through deliverLoginWithStats, so native hears setGoogleID only after the
     * Game Stats code attempt. Failure and cancellation go to native at once.
     */
    private static OnGoogleLoginResult getDefaultSignInHanlder()
    {
        return new OnGoogleLoginResult()
        {
            public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson)
            {
                Log.i(TAG, "login callback success");
                deliverLoginWithStats(gameAuthCode, playerName, headurl, extraJson);
            }

            public void onFailed()
            {
                Log.i(TAG, "login callback failed");
                googleJNILib.onGoogleLoginFailed();
            }

            public void onCanceled()
            {
                Log.i(TAG, "login callback canceled");
                googleJNILib.onGoogleLoginCanceled();
            }
        };
    }

    /**
     * After the base class passes the credentials to native, it opens the achievements screen.
     */
    private static OnGoogleLoginResult getShowAchievementSignInHanlder()
    {
        return new LoginForNextAction()
        {
            public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson)
            {
                super.onSuccess(gameAuthCode, playerName, headurl, extraJson);
                doShowGoogleAchievement();
            }
        };
    }

    private static OnGoogleLoginResult getUploadArchievementHandler(String achievementId, boolean isincrement,
                                                                    int currentSteps, int targetSteps) {
        return new LoginForUploadArchievement(achievementId,isincrement,currentSteps,targetSteps);
    }

    private static OnGoogleLoginResult getSubmitScoreLeaderBoardHandler(String leaderboardId, long score)
    {
        return new LoginForSubmitScoreLeaderBoard(leaderboardId, score);
    }

    private static OnGoogleLoginResult getShowLeaderBoardHandler(String leaderboardId)
    {
        return new LoginForShowLeaderBoard(leaderboardId);
    }




    /**
     * Records a "client_login" analytics event with fixed account_type and step values. Only
     * action changes between calls.
     */
    private static void trackTA(String action)
    {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("account_type", "GOOGLE_GAME");
        properties.put("step", "auth_process");
        properties.put("action", action);
        TASDK.trackEvent("client_login", properties);
    }


    /**
     * Base for handlers queued behind a silent relogin. On success it calls setGoogleID directly,
     * with no Game Stats step, so nothing is cached for takeGameStatsAuthCode, and then the
     * subclass runs its action. Failure and cancellation do nothing, so the deferred action is
     * dropped.
     */
    static abstract class LoginForNextAction implements OnGoogleLoginResult
    {
        public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson)
        {
            googleJNILib.setGoogleID(gameAuthCode, playerName, headurl, extraJson);
        }

        public void onFailed()
        {
        }

        public void onCanceled()
        {
        }

    }
    /**
     * Holds a board and score captured when the submit was requested, for use after relogin
     * succeeds.
     */
    static class LoginForSubmitScoreLeaderBoard extends LoginForNextAction {


        long mScore;
        String mLeaderBoardId;

        LoginForSubmitScoreLeaderBoard(String leaderBoardId, long score)
        {
            mLeaderBoardId = leaderBoardId;
            mScore = score;
        }

        @Override
        public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson) {
            super.onSuccess(gameAuthCode, playerName, headurl ,extraJson);

            try {
                Activity curActivity = ContextManager.getActivity();
                if (!ContextManager.isActivityValid(curActivity))
                {
                    return;
                }
                // Posted to the UI thread. An invalid activity drops the submit, and exceptions
                // are swallowed.
                curActivity.runOnUiThread(() -> doSubmitScoreToLeaderboard(mLeaderBoardId, mScore));
            }
            catch (Exception e)
            {
            }
        }
    }
    /**
     * Holds the leaderboard to open once relogin succeeds.
     */
    static class LoginForShowLeaderBoard extends LoginForNextAction {

        long mScore;
        String mLeaderBoardId;

        LoginForShowLeaderBoard(String leaderBoardId)
        {
            mLeaderBoardId = leaderBoardId;
        }

        @Override
        public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson) {
            super.onSuccess(gameAuthCode, playerName, headurl ,extraJson);

            try {
                Activity curActivity = ContextManager.getActivity();
                if (!ContextManager.isActivityValid(curActivity))
                {
                    return;
                }
                // Posted to the UI thread; an invalid activity drops the request.
                curActivity.runOnUiThread(() -> doShowLeaderboard(mLeaderBoardId));
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * Stores the raw step values. Validation and clamping happen later, in doUploadArchievement.
     */
    static class LoginForUploadArchievement extends LoginForNextAction {

        String mAchieveid;
        boolean mIsincrement;
        int mCurrentSteps;
        int mTargetSteps;
        int mPercent;

        LoginForUploadArchievement(String achieveid, boolean isincrement,
                                   int currentSteps, int targetSteps)
        {
            mAchieveid = achieveid;
            mIsincrement = isincrement;
            mCurrentSteps = currentSteps;
            mTargetSteps = targetSteps;
        }

        @Override
        public void onSuccess(String gameAuthCode, String playerName, String headurl, String extraJson) {
            super.onSuccess(gameAuthCode, playerName, headurl ,extraJson);

            try {
                // Runs through runOnUiThreadWithActivity, unlike the leaderboard handlers, which
                // post through the activity directly.
                ContextManager.runOnUiThreadWithActivity(() ->
                {
                    doUploadArchievement(mAchieveid, mIsincrement, mCurrentSteps, mTargetSteps);
                });
            }
            catch (Exception e)
            {
            }
        }

    }

    // Holds Game Stats auth codes keyed by the login auth code they were
    // requested for. The code request and its timeout race; complete()
    // lets exactly one caller proceed, guaranteeing a single delivery.
    //
    // Synchronized: mutations happen from Play callbacks plus the login
    // and timeout paths.
    static final class StatsCodeHandoff {
        /**
         * One code per session. A later complete() for the same session with a new done flag
         * overwrites the entry.
         */
        private final Map<String, String> codes = new HashMap<>();

        /**
         * Records the Game Stats code, then runs {@code onDone} exactly
         * once across racing callers. An empty code still completes.
         * A code equal to the session is dropped, never cached.
         */
        void complete(String session, String gameStatsCode, AtomicBoolean done, Runnable onDone) {
            // The single gate for a race. If the listener arrives at 4.9 s and the timeout at 5.0
            // s, the listener flips done and the timeout returns here.
            if (!done.compareAndSet(false, true)) {
                return; // another path already delivered
            }
            if (gameStatsCode != null && !gameStatsCode.isEmpty()
                    && !gameStatsCode.equals(session)) {
                // done is already atomic, so the lock only guards the map write.
                synchronized (this) {
                    codes.put(session, gameStatsCode);
                }
            }
            // Runs outside the lock, so the native callback never holds the monitor.
            onDone.run();
        }

        /**
         * remove makes each code single-use.
         */
        synchronized String take(String session) {
            final String code = codes.remove(session);
            return code != null ? code : "";
        }

        /**
         * Called when a new login starts and on logout.
         */
        synchronized void clear() {
            codes.clear();
        }
    }

}
