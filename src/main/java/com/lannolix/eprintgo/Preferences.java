/*
 * Wraps one private SharedPreferences file, named by a string resource, holding string values
 * keyed by string resource ids. Each call resolves the id to its key text, and writes are applied
 * asynchronously with apply().
 */
package com.lannolix.eprintgo;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private final Context context;

    public Preferences (Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    public void delete(int preferenceKey) {
        editor = sharedPreferences.edit();
        editor.remove(this.context.getString(preferenceKey));
        editor.apply();
    }

    public String read(int preferenceKey) {
        // A missing key reads as an empty string.
        return sharedPreferences.getString(context.getString(preferenceKey), "");
    }

    public void write(int preferenceKey, String preferenceValue) {
        editor = sharedPreferences.edit();
        editor.putString(context.getString(preferenceKey), preferenceValue);
        editor.apply();
    }
}
