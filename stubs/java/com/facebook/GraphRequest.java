/* Stand-in for a Facebook Graph API request: not the vendor's code. executeAsync answers later on
 * the main thread. It knows two paths, "/me" (id, name and, when "email" was granted, email; the
 * "fields" parameter narrows them) and "/me/friends" ({"data":[...]} with two stand-in friends
 * derived from the user id). It answers with an error when the SDK was not initialized, without an
 * access token, when the device has no active network, and for any other path or method. Logs each
 * call under tag "Facebook". */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private static final int FRIEND_COUNT = 2;

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private final GraphJSONObjectCallback jsonCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this(accessToken, graphPath, parameters, httpMethod, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                         Callback callback, GraphJSONObjectCallback jsonCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
        this.jsonCallback = jsonCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /**
     * No network request is made: the answer is built on the device, posted to the main looper,
     * and nothing is returned, unlike the Facebook SDK, whose executeAsync sends the request to
     * the Graph API and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final Bundle params = new Bundle(parameters);
        Log.i(FacebookSdk.TAG, "executeAsync " + httpMethod + " " + graphPath + " params=" + params
                + " token=" + accessToken);
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = answer(params);
            Log.i(FacebookSdk.TAG, "response " + graphPath + " " + response);
            if (jsonCallback != null)
                jsonCallback.onCompleted(response.getJSONObject(), response);
            if (callback != null)
                callback.onCompleted(response);
        });
    }

    private GraphResponse answer(Bundle params) {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null)
            return error(-1, "FacebookSdkNotInitialized", "The SDK has not been initialized (sdkInitialize)");
        if (accessToken == null)
            return error(2500, "OAuthException", "An active access token is needed for " + graphPath);
        if (!Network.isConnected(context))
            return error(-1, "NetworkError", "No active network connection");
        String path = normalize(graphPath);
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me"))
                return new GraphResponse(me(params.getString("fields")), null);
            if (httpMethod == HttpMethod.GET && path.equals("me/friends"))
                return new GraphResponse(friends(), null);
        } catch (JSONException e) {
            return error(-1, "JSONException", e.getMessage());
        }
        // Any path other than me and me/friends, or any method but GET, gets this error here,
        // whereas the SDK sends every path and method to the Graph API.
        return error(100, "GraphMethodException", "Unsupported " + httpMethod + " request: " + graphPath);
    }

    private JSONObject me(String fields) throws JSONException {
        String userId = accessToken.getUserId();
        Set<String> wanted = new LinkedHashSet<>();
        if (fields == null || fields.trim().isEmpty()) {
            wanted.add("name");
            wanted.add("email");
        } else {
            for (String f : fields.split(","))
                wanted.add(f.trim());
        }
        JSONObject me = new JSONObject();
        me.put("id", userId);
        if (wanted.contains("name"))
            me.put("name", nameOf(userId));
        // The email address is made from the user id rather than taken from the account, as the
        // Graph API does.
        if (wanted.contains("email") && accessToken.getPermissions().contains("email"))
            me.put("email", "user" + userId + "@example.com");
        return me;
    }

    private JSONObject friends() throws JSONException {
        JSONArray data = new JSONArray();
        // The list always has two friends whose ids come from a SHA-256 hash of the user id, where
        // the SDK returns the friends the server reports.
        for (int i = 1; i <= FRIEND_COUNT; i++) {
            String friendId = digits(accessToken.getUserId() + "/friend/" + i);
            JSONObject friend = new JSONObject();
            friend.put("id", friendId);
            friend.put("name", "Friend " + friendId.substring(friendId.length() - 4));
            data.put(friend);
        }
        JSONObject summary = new JSONObject();
        summary.put("total_count", FRIEND_COUNT);
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("summary", summary);
        return result;
    }

    /** The name of the current profile when it is this user's, else the user id. */
    private static String nameOf(String userId) {
        Profile profile = Profile.getCurrentProfile();
        if (profile != null && userId.equals(profile.getId()) && profile.getName() != null)
            return profile.getName();
        return userId;
    }

    private static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/"))
            p = p.substring(1);
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, type, message));
    }

    /** A 15-digit id made from the seed. */
    private static String digits(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            long n = 0;
            for (int i = 0; i < 8; i++)
                n = (n << 8) | (hash[i] & 0xff);
            return String.valueOf(100000000000000L + Math.floorMod(n, 900000000000000L));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
