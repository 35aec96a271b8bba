/*
 * Shows the settings screen. The base class builds the toolbar and the drawer, the title is set,
 * and SettingsFragment is placed in its container. start launches the activity.
 */
package com.lannolix.eprintgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.SettingsFragment;

/**
 * Hosts SettingsFragment below the toolbar and the drawer.
 */
public class SettingsActivity extends EPrintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;
        initToolbar();
        initDrawer();
        toolbar.setTitle(R.string.left_nav_settings);
        // replace leaves only this fragment in the container, including when onCreate runs again
        // after the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment())
                .commit();
    }

    public static void start(Context context) {
        // The screen needs no extras.
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }
}
