/* Stand-in for the Facebook access-token tracker: not the vendor's code. A tracker starts tracking
 * when constructed and stays in a static list of live trackers; each change of the current token
 * is posted to every tracker on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyTrackers(AccessToken oldToken, AccessToken newToken) {
        Handler main = new Handler(Looper.getMainLooper());
        for (AccessTokenTracker tracker : TRACKERS)
            main.post(() -> tracker.onCurrentAccessTokenChanged(oldToken, newToken));
    }
}
