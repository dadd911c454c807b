/* Stand-in for the Facebook access token: not the vendor's code. The current token lives only in
 * this process: null until a login succeeds, null again after logOut. Setting it notifies the live
 * AccessTokenTrackers. */
package com.facebook;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Replaces the current token; the trackers hear of it later on the main thread.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = token;
        }
        Log.i(FacebookSdk.TAG, "setCurrentAccessToken " + old + " -> " + token);
        if (old != token)
            AccessTokenTracker.notifyTrackers(old, token);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The permissions granted with this token. */
    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + ", permissions=" + permissions + "}";
    }
}
