/*
 * Builds and drives the left-side navigation drawer for an EPrintActivity. The constructor caches
 * the application, default preferences and analytics, then initDrawer creates the items, sets
 * handleDrawerItemClick as the click listener and sets up the toolbar badge. Each click is mapped
 * by position to a MenuItem and sent to library navigation, sync (after a connectivity check),
 * messages, settings, website, tutorial or logout. Logout runs as an RxJava call whose response or
 * error returns on the main thread and flows through handleLogoutResponse to
 * onLogoutResponseEvent. The unread-message count is read from Realm when the drawer is built and
 * again on each updateBadge call.
 */
package com.lannolix.eprintgo.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.BadgeDrawerArrowDrawable;
import com.lannolix.eprintgo.EPrintDrawerItem;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.activities.EPrintActivity;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.activities.SettingsActivity;
import com.lannolix.eprintgo.activities.TutorialActivity;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.responses.LogoutResponse;
import com.lannolix.eprintgo.application.EPrintGoApplication;
import com.lannolix.eprintgo.messages.MessagesActivity;
import com.lannolix.eprintgo.models.Message;

import app.pdf.tile.MusicDocument;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.Sort;

public class DrawerManager {

    private static final String TAG = "DrawerManager";

    /**
     * Entries are declared in the same order they are added to the drawer in initDrawer.
     * handleDrawerItemClick looks them up by declaration position, not by the stored number, so
     * reordering either list without the other sends clicks to the wrong action. For example,
     * position 2 is IMPORT_PDF even though its number is 9.
     */
    private enum MenuItem {
        ALL_ITEMS(0),
        ON_DEVICE(1),
        IMPORT_PDF(9),
        SYNC(2),
        MESSAGES(3),
        SETTINGS(4),
        WEBSITE(5),
        TUTORIAL(6),
        DIVIDER(7),
        LOGOUT(8),;

        private int value;

        MenuItem(int i) {
            value = i;
        }
    }

    /**
     * Built in initDrawer, which the constructor always runs, so sync and updateBadge can use it
     * afterwards.
     */
    private Drawer drawer                   = null;
    /**
     * White-on-red badge look, kept so updateBadge can reapply it when it puts a count back on the
     * messages item.
     */
    private BadgeStyle badgeStyle;
    private EPrintDrawerItem allItemsItem;
    private EPrintDrawerItem onDeviceItem;
    private EPrintDrawerItem importPdf;
    private EPrintDrawerItem syncItem;
    private EPrintDrawerItem messagesItem;
    private EPrintDrawerItem settingsItem;
    private EPrintDrawerItem websiteItem;
    private EPrintDrawerItem tutorialItem;
    private EPrintDrawerItem logoutItem;
    private EPrintDrawerItem libraryItem;
    private Context context;
    private EPrintGoApplication          application                = null;
    private SharedPreferences preferences = null;
    private final EPrintActivity activity;
    private final Toolbar toolbar;
    /**
     * Toolbar icon that shows the unread count; stays null if the action-bar setup in initDrawer
     * throws.
     */
    private BadgeDrawerArrowDrawable badgeDrawable       = null;
    /**
     * Shared instance used by sync to fetch the user's products.
     */
    private ProductLibraryManager productLibraryManager = ProductLibraryManager.getInstance();
    private FirebaseAnalytics            mFirebaseAnalytics  = null;


    /**
     * Caches the host activity as context, its application cast to EPrintGoApplication, default
     * shared preferences and analytics before building the drawer, because initDrawer and the
     * click handlers read these fields.
     */
    public DrawerManager(EPrintActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
        context = activity;
        application = (EPrintGoApplication)activity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        initDrawer();
    }

    /**
     * Handles click events from the left-side menu
     */
    private boolean handleDrawerItemClick(android.view.View v, int pos, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
        Log.i(TAG,String.valueOf(pos));
        // pos counts every drawer item including the divider. With the ten items added in
        // initDrawer, pos 8 is DIVIDER and falls to default, and pos 9 is LOGOUT.
        MenuItem value = MenuItem.values()[pos];

        switch(value){
        case ALL_ITEMS:
        case IMPORT_PDF:
        case ON_DEVICE:
            goToLibrary(value);
            break;
        case SETTINGS:
            SettingsActivity.start(v.getContext());
            break;
        case SYNC:
            checkConnectivity(v.getContext());
            break;
        case MESSAGES:
            MessagesActivity.start(v.getContext());
            break;
        case WEBSITE:
            goToWebsite();
            break;
        case LOGOUT:
            logout();
            break;
        case TUTORIAL:
            goToTutorial();
            break;
        default:
            break;
        }


        // Returning false tells the drawer library the click was not consumed.
        return false;
    }

    /**
     * Handles the response from the logout service call
     * @param response the LogoutResponse object
     */
    private void handleLogoutResponse(LogoutResponse response) throws Exception {
        // A response with no code but the exact text "Device deregistered." is treated as success,
        // so onLogoutResponseEvent takes the OK path. Any other response without a code is passed
        // on unchanged and ignored there.
        if (response.returnCode == null && response.returnMessage.equals("Device deregistered.")) {
            response.returnCode = LogoutResponse.LogoutResponseCode.OK;
        }

        onLogoutResponseEvent(response);
    }

    /**
     * Checks the type of network connection
     * @param ctx the activity context
     */
    private void checkConnectivity(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When the connectivity service is unavailable, nothing happens and no alert is shown.
        if (connMgr != null) {
            NetworkInfo mNetwork = connMgr.getActiveNetworkInfo();
            if (mNetwork != null && mNetwork.isConnected()) {
                // Wi-Fi always syncs. Mobile data syncs only if the cellular-access preference
                // allows it, and that preference is true when never set. Any other connected type,
                // such as Ethernet, does nothing.
                if (mNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    sync(ctx);
                }
                else if (mNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String key = ctx.getResources().getString(R.string.cellular_access_key);
                    Boolean ok = preferences.getBoolean(key, true);
                    if (ok) {
                        sync(ctx);
                    }
                    else {
                        showSyncAlert(R.string.sync_error_connection_unavailable);
                    }
                }
            }
            else {
                showSyncAlert(R.string.sync_error_connection_unavailable);
            }
        }
    }

    /**
     * Handles error from logout service call
     * @param error the error
     */
    private void handleLogoutError(Throwable error) throws Exception {
        // Every failure of the logout request, whatever its cause, shows the same network-error
        // alert; the error itself is not logged.
        showLogoutAlert(R.string.network_error);
    }

    /**
     * Gets the count of unread messages
     * @return the message count
     */
    private long getMessageCount() {
        // Opens Realm with ProductLibraryManager's schema version and counts Message rows that
        // carry the current Globals token and are unread. The sort does not change the count. Each
        // call opens and closes its own instance before returning.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION)
                .build();

        Realm realm = Realm.getInstance(config);
        RealmQuery<Message> query = realm.where(Message.class);

        query.equalTo("userAuthenticationToken", Globals.authenticationToken);
        query.equalTo("read", Boolean.FALSE);
        query.sort("timestamp", Sort.DESCENDING);

        long count = query.count();
        realm.close();
        return count;
    }

    /**
     * Goes to the ItemsActivity library
     */
    private void goToLibrary(MenuItem value) {
        // An empty activity stack is seeded with the current activity so there is a top to
        // inspect.
        if (application.activityStack.isEmpty()) {
            AppCompatActivity currentAct = (AppCompatActivity)application.getCurrentActivity();
            application.activityStack.push(currentAct);
        }

        if (!application.activityStack.isEmpty()) {
            AppCompatActivity stackAct = application.activityStack.peek();

            // If Settings, Music or Messages is on top, it is finished in that order and the top
            // is read again after each. If the stack is empty at any of these points, the case is
            // logged to Crashlytics and navigation stops.
            if (stackAct.getClass().equals(SettingsActivity.class)) {
                stackAct.finish();

                if (application.activityStack.isEmpty()) {
                    FirebaseCrashlytics.getInstance().log(TAG + ": Empty Stack Exception 2");
                    return;
                }
                else {
                    stackAct = application.activityStack.peek();
                }
            }
            if (stackAct.getClass().equals(MusicActivity.class)) {
                stackAct.finish();

                if (application.activityStack.isEmpty()) {
                    FirebaseCrashlytics.getInstance().log(TAG + ": Empty Stack Exception 3");
                    return;
                }
                else {
                    stackAct = application.activityStack.peek();
                }
            }
            if(stackAct.getClass().equals(MessagesActivity.class)) {
                stackAct.finish();
                if(application.activityStack.isEmpty()){
                    FirebaseCrashlytics.getInstance().log(TAG + ": Empty Stack Exception 4");
                    return;
                }
                else{
                    stackAct = application.activityStack.peek();
                }
            }

            // Only an ItemsActivity on top changes anything. Any other top activity is left as it
            // is.
            if (stackAct.getClass().equals(ItemsActivity.class)){
                ItemsActivity itemsActivity = (ItemsActivity)stackAct;
                // Starts from the current tab, so an entry that matches none of the branches keeps
                // it. IMPORT_PDF selects the on-device tab and also calls fabclick.
                ItemsActivity.Tab newTab = itemsActivity.selectedTab;
                if(value == MenuItem.ALL_ITEMS){
                    newTab = ItemsActivity.Tab.ALL_ITEMS;
                } else if (value == MenuItem.ON_DEVICE) {
                    newTab = ItemsActivity.Tab.ITEMS_ON_DEVICE;
                } else if (value == MenuItem.IMPORT_PDF) {
                    newTab = ItemsActivity.Tab.ITEMS_ON_DEVICE;
                    itemsActivity.fabclick();
                }
                itemsActivity.setSelectedTab(newTab);
            }
        }
        else {
            FirebaseCrashlytics.getInstance().log(TAG + ": Empty Stack Exception 1");
        }

    }

    /**
     * Goes to the TutorialActivity tutorial
     */
    private void goToTutorial() {
        // context is the host activity, so the tutorial opens on top of it.
        Intent intent = new Intent(context, TutorialActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the homepage in a browser
     */
    private void goToWebsite() {
        Resources res = activity.getResources();
        String url = res.getString(R.string.pepper_homepage_url);

        // Starting the view intent throws when no app can handle the URL. In that case the
        // exception message is logged as an analytics event and a website error alert is shown
        // instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
        catch (Exception e) {
            if (mFirebaseAnalytics != null){
                Bundle params = new Bundle();
                params.putString("exception_message", e.getMessage());
                mFirebaseAnalytics.logEvent("login_error_code_10", params);
            }
            showUnknownError(R.string.unknown_error_website);
        }
    }

    /**
     * Creates the left-side navigation drawer.
     */
    private void initDrawer() {
        // The unread count is read once here for the messages item and toolbar badges. updateBadge
        // at the end reads it again to enable or hide them.
        long msgCount = getMessageCount();
        String count = String.valueOf(msgCount);
        BadgeStyle style = new BadgeStyle();
        style.withTextColor(Color.WHITE);
        style.withColorRes(R.color.md_red_700);
        badgeStyle = style;

        // Every item is non-selectable, so no entry stays highlighted after a tap.
        allItemsItem = new EPrintDrawerItem().withName(R.string.left_nav_all_items).withSelectable(false);
        onDeviceItem = new EPrintDrawerItem().withName(R.string.left_nav_on_device).withSelectable(false);
        importPdf = new EPrintDrawerItem().withName(R.string.left_nav_import_pdf).withSelectable(false);
        syncItem = new EPrintDrawerItem().withName(R.string.left_nav_sync).withSelectable(false);
        messagesItem = new EPrintDrawerItem().withName(R.string.left_nav_messages).withSelectable(false).withBadge(count).withBadgeStyle(badgeStyle);
        settingsItem = new EPrintDrawerItem().withName(R.string.left_nav_settings).withSelectable(false);
        websiteItem = new EPrintDrawerItem().withName(R.string.left_nav_website).withSelectable(false);
        tutorialItem = new EPrintDrawerItem().withName(R.string.left_nav_tutorial).withSelectable(false);
        logoutItem = new EPrintDrawerItem().withName(R.string.left_nav_logout).withSelectable(false);

        DrawerBuilder drawerBuilder = new DrawerBuilder(activity);
        drawerBuilder.withRootView(R.id.drawer_container);
        drawerBuilder.withToolbar(toolbar);
        drawerBuilder.withTranslucentStatusBar(false);
        drawerBuilder.withDisplayBelowStatusBar(true);
        // This order, with the divider between tutorial and logout, must match MenuItem's
        // declaration order because clicks are mapped by position.
        drawerBuilder.addDrawerItems(allItemsItem,onDeviceItem, importPdf,syncItem,messagesItem,settingsItem,websiteItem,tutorialItem,
                        new DividerDrawerItem(),logoutItem);
        drawerBuilder.withOnDrawerItemClickListener(this::handleDrawerItemClick);
        drawerBuilder.withFooter(R.layout.drawer_footer);

        drawer = drawerBuilder.build();
        // Locking the drawer closed stops swipe gestures from opening it.
        drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Selecting -1 leaves no item highlighted at start.
        drawer.setSelection(-1L);

        // The support action bar can be absent, so failures here are only logged, and
        // badgeDrawable then stays null.
        try {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            badgeDrawable = new BadgeDrawerArrowDrawable(activity.getSupportActionBar().getThemedContext());
            drawer.getActionBarDrawerToggle().setDrawerArrowDrawable(badgeDrawable);

            badgeDrawable.setText(String.valueOf(msgCount));
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        } catch(Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // The footer layout's text view shows the application's version string.
        View footer = drawer.getFooter();
        TextView versionText = (TextView)footer.findViewById(R.id.version_textview);

        versionText.setText(application.getVersionString());

        updateBadge();
    }

    /**
     * Executes logout service call
     * Requires authentication token and device id
     */
    private void logout() {
        // Stops with a log when the activity or its context is missing. Missing preferences are
        // recreated from the context, because the token and device id are read from them.
        if (activity == null) {
            Log.e(TAG, "ACTIVITY NULL ON LOGOUT");
            return;
        }
        else if (activity.context == null) {
            Log.e(TAG, "ACTIVITY CONTEXT NULL ON LOGOUT");
            return;
        }
        else if (activity.preferences == null) {
            Log.w(TAG, "ACTIVITY PREFERENCES NULL ON LOGOUT");
            activity.preferences = new Preferences(activity.context);
        }

        String token = activity.preferences.read(R.string.auth_token_key);
        String deviceId = activity.preferences.read(R.string.device_id_key);

        try {
            // The request runs on the io scheduler, and both callbacks run on the main thread,
            // where their alerts and activity changes take place. Only exceptions thrown while
            // setting up the call reach the catch below; failures of the request itself go to
            // handleLogoutError.
            LannoLixAPI.getClient()
                    .logout(token, deviceId)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::handleLogoutResponse, this::handleLogoutError);
        }
        catch (Exception e) {
            showSyncAlert(R.string.network_error);
            e.printStackTrace();
        }
    }

    /**
     * Handles the response from the logout service call
     * @param response the LogoutResponse object
     */
    private void onLogoutResponseEvent(final LogoutResponse response) {
        Log.i(TAG, "LOGOUT SERVICE");
        Log.i(TAG, "Success");
        Log.i(TAG, "Code: " + response.returnCode);
        Log.i(TAG, "Message: " + response.returnMessage);

        // Only OK changes state: the token is deleted, ItemsActivity starts and this activity
        // finishes. Unlisted codes, and a missing one, do nothing.
        if (response.returnCode == null) {
            return;
        }
        switch (response.returnCode){
        case OK:
            Log.i(TAG, "OK");
            activity.preferences.delete(R.string.auth_token_key);
            ItemsActivity.start(activity);
            activity.finish();
            break;
        case Invalid_UserId:
            Log.i(TAG, "Invalid User Id");
            showLogoutAlert(R.string.logout_error_invalid_userid);
            break;
        case System_Error:
            Log.i(TAG, "System Error");
            showLogoutAlert(R.string.system_error);
            break;
        default:
            break;
        }
    }

    /**
     * Shows the logout alert
     * @param messageId a string resource id
     */
    private void showLogoutAlert(int messageId) {
        // Each alert helper resolves a fixed title and the given message from resources through
        // the host context and shows them with Alerts.displayError. The three helpers differ only
        // in the title.
        String title = context.getResources().getString(R.string.logout_alert_title);
        String msg = context.getResources().getString(messageId);
        Alerts.displayError(context, title, msg);
    }

    /**
     * Shows the sync alert
     * @param messageId a string resource id
     */
    private void showSyncAlert(int messageId) {
        String title = context.getResources().getString(R.string.sync_alert_title);
        String msg = context.getResources().getString(messageId);
        Alerts.displayError(context, title, msg);
    }

    /**
     * Shows the unknown error alert
     * @param messageId a string resource id
     */
    private void showUnknownError(int messageId) {
        String title = context.getResources().getString(R.string.unknown_alert_title);
        String msg = context.getResources().getString(messageId);
        Alerts.displayError(context, title, msg);
    }

    /**
     * Syncs the user products
     * @param context the activity context
     */
    private void sync(Context context) {
        // Closes the drawer first, then starts a product download with the flag set to TRUE. Its
        // callback only logs completion.
        drawer.closeDrawer();

        productLibraryManager.getDownloads(context, Boolean.TRUE,result -> Log.i(TAG,"SYNC DONE"));

        // The host check uses the stored context, not the parameter. For a MusicActivity host,
        // annotations are fetched for every document with the stored user id. Each callback stores
        // the result on its section and refreshes the screen's annotation objects, so there is one
        // refresh per document.
        if (this.context instanceof MusicActivity) {
            MusicActivity musicActivity = (MusicActivity) this.context;
            String userId = Globals.musicRainUserId;

            for (final MusicDocument musicSection : musicActivity.musicDocuments) {
                musicActivity.retrieveAnnotations(userId, musicSection,annotations->{
                    Log.i(TAG, "ANNOTATION SYNC");
                    musicSection.annotations = annotations;
                    musicActivity.refreshAnnotationObjects(annotations);
                });
            }
        }
    }

    /**
     * Updates the messages badge
     */
    public void updateBadge() {
        // Runs at the end of initDrawer and whenever outside code calls it. A positive count
        // enables the toolbar badge and sets the same number on the messages item; for example, 3
        // unread shows "3" in both. Zero disables the toolbar badge and clears the item's badge
        // text. updateItem makes the drawer redraw the changed item.
        long msgCount = getMessageCount();

        if (msgCount > 0) {
            String count = String.valueOf(msgCount);

            badgeDrawable.setEnabled(true);
            badgeDrawable.setText(count);

            messagesItem.withName(R.string.left_nav_messages).withSelectable(false).withBadge(count).withBadgeStyle(badgeStyle);
        }
        else {
            badgeDrawable.setEnabled(false);
            messagesItem.withName(R.string.left_nav_messages).withSelectable(false).withBadge((String) null);
        }

        drawer.updateItem(messagesItem);
    }
}
