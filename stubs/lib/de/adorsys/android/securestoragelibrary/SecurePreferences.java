// Stand-in for the adorsys secure storage library (not served): a key/value store in the app's
// private preferences, without the library's key-store encryption.
package de.adorsys.android.securestoragelibrary;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {
    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
    }

    /** Whether a value is stored for the key. */
    public static boolean contains(String key) {
        return store().contains(key);
    }

    /** The stored value, or the default. */
    public static String getStringValue(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    /** Removes the value. */
    public static void removeValue(String key) {
        store().edit().remove(key).apply();
    }

    /** Stores the value. */
    public static void setValue(String key, String value) {
        store().edit().putString(key, value).apply();
    }
}
