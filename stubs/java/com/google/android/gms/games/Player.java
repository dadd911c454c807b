/*
 * Stand-in for a Play Games v2 player. Not the vendor's code. The stand-in player is built from
 * the device and the app: its id is "g" followed by 19 digits hashed from the package name,
 * Build.MANUFACTURER, Build.MODEL and Settings.Secure.ANDROID_ID; its name is "<Build.MODEL> player";
 * its icon is a content URI named after the id, with size query sz=96.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Player {

    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    static Player forDevice(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
            // No settings provider: the id is hashed from the rest.
        }
        String seed = context.getPackageName() + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + androidId;
        long hash;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            hash = 0;
            for (int i = 0; i < 8; i++) {
                hash = (hash << 8) | (digest[i] & 0xff);
            }
        } catch (NoSuchAlgorithmException e) {
            hash = seed.hashCode();
        }
        String id = "g" + String.format("%019d", hash & Long.MAX_VALUE);
        String model = Build.MODEL == null || Build.MODEL.trim().isEmpty() ? "Android" : Build.MODEL.trim();
        Uri icon = Uri.parse("content://com.google.android.gms.games.background/images/" + id + "?sz=96");
        return new Player(id, model + " player", icon);
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasIconImage() {
        return iconImageUri != null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    @Override
    public String toString() {
        return "Player{playerId=" + playerId + ", displayName=" + displayName + ", icon=" + iconImageUri + "}";
    }
}
