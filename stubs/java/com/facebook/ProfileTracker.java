/* Stand-in for the Facebook profile tracker: not the vendor's code. A tracker starts tracking when
 * constructed and stays in a static list of live trackers; each change of the current profile is
 * posted to every tracker on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void notifyTrackers(Profile oldProfile, Profile newProfile) {
        Handler main = new Handler(Looper.getMainLooper());
        for (ProfileTracker tracker : TRACKERS)
            main.post(() -> tracker.onCurrentProfileChanged(oldProfile, newProfile));
    }
}
