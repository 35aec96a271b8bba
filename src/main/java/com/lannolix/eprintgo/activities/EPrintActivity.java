/*
 * Shared base for the app's screens. onCreate applies the custom serif font, registers the
 * activity on the application's activityStack, creates the notification channel on Android O and
 * later, and logs the Firebase instance token. Subclasses call initToolbar after setting their
 * layout and then initDrawer, which builds a DrawerManager only when a toolbar was found and
 * shares it through Globals. While the screen is in the foreground, a local broadcast named
 * eprint_message_received makes the drawer refresh its badge. The receiver is registered in
 * onResume and removed in onPause, so the two calls stay paired.
 */
package com.lannolix.eprintgo.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.TypefaceUtil;
import com.lannolix.eprintgo.api.LannoLixAPIInterface;
import com.lannolix.eprintgo.application.EPrintGoApplication;
import com.lannolix.eprintgo.managers.DrawerManager;

/**
 * Base for the app's screens. Each instance pushes itself onto the application's activityStack in
 * onCreate, and leaves it on finish or when it is destroyed.
 */
public abstract class EPrintActivity extends AppCompatActivity {
    EPrintGoApplication application;

    private static final String TAG = "EPrintActivity";

    public Context context;
    public Preferences preferences;
    LannoLixAPIInterface api;

    /**
     * Process-wide holder. initDrawer hands it the newest DrawerManager, so it points to the
     * drawer of the last screen that built one.
     */
    private final Globals globals = Globals.getInstance();

    protected DrawerManager drawerManager;

    /**
     * Stays null until initToolbar finds a view with the toolbar id, and initDrawer does nothing
     * while it is null.
     */
    public Toolbar toolbar = null;


    private void clearReferences(){

    }

    @Override
    public void finish() {
        // Removes this activity's own entry, wherever it stands; a finish without a matching push
        // leaves the stack alone.
        if (!this.application.activityStack.isEmpty()) {
            this.application.activityStack.remove(this);
        }
        super.finish();
    }

    public void initDrawer(){
        if (toolbar != null) {
            TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/FuturaStdMedium.ttf");
            drawerManager = new DrawerManager(this, toolbar);
            globals.setDrawerManager(drawerManager);
        }
    }

    public void initToolbar(){
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null){
            // setSupportActionBar throws if the theme already supplies an action bar, and
            // getSupportActionBar may return null. Either error is logged and the screen keeps
            // running without the title.
            try {
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(R.string.app_name);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The override runs before super.onCreate and before subclasses inflate their layouts, so
        // their views pick up the replaced serif typeface.
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/FuturaStdMedium.ttf");
        super.onCreate(savedInstanceState);

        application = (EPrintGoApplication)getApplicationContext();
        this.application.activityStack.push(this);

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // This runs on every onCreate, and creating a channel whose id already exists does not
            // add a second one.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Get instance ID token
        String token = FirebaseInstanceId.getInstance().getToken();
        // getToken can return null before a token has been generated, and the concatenation then
        // logs the text null.
        Log.i(TAG, "TOKEN:" + token);
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        // Destroyed without finish, as on a turn of the screen, it leaves the stack too
        this.application.activityStack.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        clearReferences();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "RECEIVED MESSAGE");
            // drawerManager is null on screens that never ran initDrawer with a toolbar, so the
            // message is then ignored.
            if (drawerManager != null) {
                drawerManager.updateBadge();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter("eprint_message_received"));

        // Refreshes on return because broadcasts sent while the screen was paused were not
        // received.
        if (drawerManager != null){
            drawerManager.updateBadge();
        }
    }
}
