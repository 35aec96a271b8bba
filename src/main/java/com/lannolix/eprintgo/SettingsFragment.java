/*
 * Builds the settings screen from an XML resource and shows each non-checkbox preference's stored
 * value as its summary. While the fragment is started, a listener registered in onStart and
 * removed in onStop keeps those summaries current as values change. Toggling the checkbox stored
 * under the push-notification key subscribes to or unsubscribes from a Firebase Messaging topic
 * whose name comes from a string resource.
 */
package com.lannolix.eprintgo;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.firebase.messaging.FirebaseMessaging;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /* _____________________________________________________________________________________________
       Public Methods
     ________________________________________________________________________________________________
     */

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load XML preferences file
        addPreferencesFromResource(R.xml.preferences);

        // Initialize preference values
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Only direct children of the screen are visited, so preferences nested inside groups get
        // no summary here.
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        int preferenceCount = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference p = preferenceScreen.getPreference(i);
            // Checkbox values are booleans, and reading them with getString would throw, so they
            // keep their own summary.
            if (!(p instanceof CheckBoxPreference)) {
                String value = sharedPreferences.getString(p.getKey(), "");
                setPreferenceSummary(p, value);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null result means the key belongs to no preference on this screen, so the change is
        // ignored.
        Preference preference = findPreference(key);
        if (null != preference) {
            // Update preference summaries
            if (!(preference instanceof CheckBoxPreference)) {
                String value = sharedPreferences.getString(key, "");
                setPreferenceSummary(preference, value);
            } else {
                // Update notification channel if setting changes
                String prefKey = getContext().getResources().getString(R.string.push_notification_key);
                String defaultNotificationChannelName = getContext().getResources().getString(R.string.default_notification_channel_name);
                if (key.equals(prefKey)) {
                    // An unset value counts as enabled; both branches use the same topic name, so
                    // subscribe and unsubscribe always target the same topic.
                    Boolean pushNotificationsEnabled = sharedPreferences.getBoolean(prefKey, true);
                    if (pushNotificationsEnabled) {
                        FirebaseMessaging.getInstance().subscribeToTopic(defaultNotificationChannelName);
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(defaultNotificationChannelName);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Registering here pairs with the removal in onStop, so the listener is only attached
        // while the fragment is started.
        super.onStart();

        // Register listener
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /* _____________________________________________________________________________________________
       Private Methods
     ________________________________________________________________________________________________
     */

    private void setPreferenceSummary(Preference preference, Object value) {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // For a list, the summary is the visible entry at the stored value's index, so a value
            // at index 2 shows entries[2]; an unknown value leaves the summary unchanged.
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0) {
                CharSequence[] entries = listPreference.getEntries();
                preference.setSummary(entries[prefIndex]);
            }
        } else {
            preference.setSummary(stringValue);
        }
    }
}
