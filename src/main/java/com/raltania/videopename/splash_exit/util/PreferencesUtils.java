/*
 * Wraps the private "splash_exit" preferences file. Each getInstance call builds a new wrapper on
 * the application context, so no activity is held. Reads return "" for keys that were never set,
 * and writes use apply, which does not wait for the disk.
 */
package com.raltania.videopename.splash_exit.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's shared preferences, such as the cached feeds.
 */
public class PreferencesUtils {

    private final SharedPreferences preferences;

    private PreferencesUtils(Context context) {
        preferences = context.getSharedPreferences("splash_exit", Context.MODE_PRIVATE);
    }

    public static PreferencesUtils getInstance(Context context) {
        return new PreferencesUtils(context.getApplicationContext());
    }

    public String getPrefString(String key) {
        return preferences.getString(key, "");
    }

    public void setPrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
