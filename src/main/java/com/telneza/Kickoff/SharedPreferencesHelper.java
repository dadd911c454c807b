/*
 * Keeps values in one private SharedPreferences file named by the caller, turning every value into
 * text with String.valueOf on the way in, so reads always return a String whatever type was saved.
 */
package com.telneza.Kickoff;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small wrapper over one SharedPreferences file. Values are stored as strings.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String prefsName) {
        sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean contain(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * The default is converted too: a null default comes back as "null", and an Integer 5 saved
     * earlier comes back as "5".
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        return sharedPreferences.getString(key, String.valueOf(defaultObject));
    }

    /**
     * apply writes to disk in the background, but the new value is readable at once.
     */
    public void save(String key, Object object) {
        sharedPreferences.edit().putString(key, String.valueOf(object)).apply();
    }
}
