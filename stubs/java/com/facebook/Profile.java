/* Stand-in for the Facebook user profile: not the vendor's code. The current profile lives only in
 * this process and is set together with the access token; setting it notifies the live
 * ProfileTrackers. */
package com.facebook;

import android.net.Uri;
import android.util.Log;

import java.util.Objects;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    /**
     * Replaces the current profile; the trackers hear of a change later on the main thread.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        Log.i(FacebookSdk.TAG, "setCurrentProfile " + old + " -> " + profile);
        if (!Objects.equals(old, profile))
            ProfileTracker.notifyTrackers(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The address of the user's picture in the given size. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(id)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Profile))
            return false;
        Profile p = (Profile) o;
        return Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + "}";
    }
}
