/*
 * Covers the parts of the app outside the library lists. A pushed message is fed to MessageService
 * as a messaging intent, stored in Realm under the logged-in user's token, broadcast locally and
 * counted on the drawer's unread badge. The messages screen lists messages newest first, marks one
 * read and opens its url on a tap, and deletes on a swipe. Settings switch the topic subscription,
 * seen through the log, and whether mobile data may be used. Each test first logs in through
 * library() with the two-product account.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.SettingsActivity;
import com.lannolix.eprintgo.activities.TutorialActivity;
import com.lannolix.eprintgo.messages.MessageService;
import com.lannolix.eprintgo.messages.MessagesActivity;
import com.lannolix.eprintgo.models.Message;
import com.lannolix.eprintgo.models.MessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Pushed messages, the messages list, the settings and the rest of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {

    /** The host's part: hands a pushed message to the app's message service. */
    private void push(String title, String text, long sentTime, String url) {
        // Builds the intent a messaging event delivers: the notification title and body, the send
        // time that becomes the stored timestamp, and a url data entry only when one is given.
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", text)
                .putExtra("google.sent_time", sentTime);
        if (url != null) intent.putExtra("url", url);
        // Runs the real service through create and one start command for this single incoming
        // message.
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        host.follow();
    }

    private String drawerBadge(Activity activity) {
        // Drawer position 4 is Messages. A hidden badge reads as an empty string, so no unread
        // messages gives "".
        TextView badge = Ui.drawer(activity).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.material_drawer_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Every stored message, whatever its user token, read straight from Realm with schema version
     * 4.
     */
    private List<Message> stored() {
        return new ArrayList<>(Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(4).build())
                .where(Message.class).findAll());
    }

    @Test
    public void aPushedMessageIsStoredBroadcastAndCountedOnTheBadge() {
        ItemsActivity items = library("ben@example.com", "cello7", 2);
        List<Intent> broadcasts = new ArrayList<>();
        // Collects the local broadcasts sent for received messages; one push must give exactly
        // one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("eprint_message_received"));
        assertEquals("", drawerBadge(items));

        push("New arrangement", "A new part is ready.", 5000L, "https://www.sheet-music-shop.example/new");
        Message message = stored().get(0);
        assertEquals("New arrangement", message.realmGet$title());
        assertEquals("A new part is ready.", message.realmGet$messageText());
        assertEquals(5000L, message.realmGet$timestamp());
        assertEquals(Globals.authenticationToken, message.realmGet$userAuthenticationToken());
        // Extra data pairs beyond the title and body are stored as key and value, here only the
        // url.
        MessageData data = (MessageData) message.realmGet$messageData().get(0);
        assertEquals("url", data.realmGet$key());
        assertEquals("https://www.sheet-music-shop.example/new", data.realmGet$value());
        assertEquals(1, broadcasts.size());
        assertEquals("1", drawerBadge(items));
    }

    @Test
    public void messagesListNewestFirstATapReadsAndOpensItsUrlAndSwipeDeletes() {
        ItemsActivity items = library("ben@example.com", "cello7", 2);
        Ui.clickDrawerItem(items, 4);
        host.follow();
        assertEquals(app.getString(R.string.no_messages), ((TextView) host.top().findViewById(R.id.no_messages)).getText().toString());
        assertTrue(host.top().findViewById(R.id.no_messages).isShown());

        // Sent times of 1000 and 2000 order the list, so Newer, sent later, is row 0, and both
        // messages are unread.
        push("Older", "First", 1000L, null);
        push("Newer", "Second", 2000L, "https://www.sheet-music-shop.example/sale");
        MessagesActivity messages = (MessagesActivity) host.top();
        assertEquals(2, count(R.id.recyclerview_messages));
        assertEquals("Newer", ((TextView) row(R.id.recyclerview_messages, 0).findViewById(R.id.message_title)).getText().toString());
        assertEquals("2", drawerBadge(messages));

        // Tapping a message opens its url in another app and marks it read, so the badge drops
        // from 2 to 1.
        Ui.tap(list(R.id.recyclerview_messages), row(R.id.recyclerview_messages, 0));
        host.follow();
        assertEquals("https://www.sheet-music-shop.example/sale", host.otherApps.get(host.otherApps.size() - 1).getDataString());
        assertEquals("1", drawerBadge(messages));

        // Row 1 is Older. Undo puts it back with both messages still stored; delete then removes
        // it, leaving only the read Newer and no badge.
        Ui.swipe(list(R.id.recyclerview_messages), 1);
        assertTrue(row(R.id.recyclerview_messages, 1).findViewById(R.id.txt_undo_message).isShown());
        Ui.tap(list(R.id.recyclerview_messages), row(R.id.recyclerview_messages, 1).findViewById(R.id.txt_undo_message));
        assertEquals(2, stored().size());
        Ui.swipe(list(R.id.recyclerview_messages), 1);
        Ui.tap(list(R.id.recyclerview_messages), row(R.id.recyclerview_messages, 1).findViewById(R.id.txt_delete_message));
        host.follow();
        assertEquals(1, stored().size());
        assertEquals("Newer", stored().get(0).realmGet$title());
        assertEquals("", drawerBadge(messages));

        // Swiped away, it goes after the delay, and a frame drawn before the store's notice shows the rest
        push("Newest", "Third", 3000L, null);
        RecyclerView list = list(R.id.recyclerview_messages);
        Ui.swipe(list, 0);
        while (stored().size() == 2) shadowOf(Looper.getMainLooper()).runOneTask();
        // Measures and lays out the list by hand at that moment, so the frame reflects what the
        // adapter holds before the store's change notice runs; it must show only Newer.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("Newer", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_title)).getText().toString());
        assertNull(list.findViewHolderForAdapterPosition(1));
        host.follow();
        assertEquals("Newer", ((TextView) row(R.id.recyclerview_messages, 0).findViewById(R.id.message_title)).getText().toString());
    }

    @Test
    public void settingsSwitchTheTopicAndMobileDataForDownloadsAndSync() {
        // Drawer position 5 opens settings. The log is cleared so that the FirebaseMessaging
        // entries read below are the first two.
        ItemsActivity items = library("ben@example.com", "cello7", 2);
        Ui.clickDrawerItem(items, 5);
        host.follow();
        SettingsActivity settings = (SettingsActivity) host.top();
        ShadowLog.clear();
        // The first click turns notifications off and unsubscribes from the Messages topic; the
        // second click subscribes again.
        Ui.click(settings, app.getString(R.string.push_notifications_title));
        host.follow();
        assertEquals("unsubscribe Messages", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
        Ui.click(settings, app.getString(R.string.push_notifications_title));
        host.follow();
        assertEquals("subscribe Messages", ShadowLog.getLogsForTag("FirebaseMessaging").get(1).msg);

        // This click refuses mobile data. On a mobile network, both a download tap and a drawer
        // sync then show their connection-unavailable alerts.
        Ui.click(settings, app.getString(R.string.cellular_access_title));
        settings.finish();
        host.follow();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Ui.tap(list(R.id.recyclerview_all_items), row(R.id.recyclerview_all_items, 0));
        host.follow();
        assertEquals(app.getString(R.string.download_error_connection_unavailable), alert());
        Ui.clickDrawerItem(items, 3);
        host.follow();
        assertEquals(app.getString(R.string.sync_error_connection_unavailable), alert());
    }

    @Test
    public void drawerItemsFollowTheMenuOrderAndOpenWebsiteTutorialAndShowTheVersion() {
        ItemsActivity items = library("ben@example.com", "cello7", 2);
        // Positions 0 to 7 follow this menu order; logout sits at position 9, past position 8,
        // which is not checked.
        int[] names = {R.string.left_nav_all_items, R.string.left_nav_on_device, R.string.left_nav_import_pdf, R.string.left_nav_sync,
                R.string.left_nav_messages, R.string.left_nav_settings, R.string.left_nav_website, R.string.left_nav_tutorial};
        RecyclerView drawer = Ui.drawer(items);
        for (int i = 0; i < names.length; i++) {
            TextView name = drawer.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.material_drawer_name);
            assertEquals(app.getString(names[i]), name.getText().toString());
        }
        TextView logout = drawer.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.material_drawer_name);
        assertEquals(app.getString(R.string.left_nav_logout), logout.getText().toString());
        assertEquals("Version 1.0 (1)", ((TextView) items.findViewById(R.id.version_textview)).getText().toString());

        // Website opens the homepage url in another app, and Tutorial opens the tutorial screen
        // over the library.
        Ui.clickDrawerItem(items, 6);
        host.follow();
        assertEquals(app.getString(R.string.pepper_homepage_url), host.otherApps.get(host.otherApps.size() - 1).getDataString());
        Ui.clickDrawerItem(items, 7);
        host.follow();
        assertTrue(host.top() instanceof TutorialActivity);
    }

    @Test
    public void aLaunchWithAUrlOpensItOnceTheLibraryShows() {
        library("ben@example.com", "cello7", 2);
        // Relaunches with a url extra. Once the library is on top after two seconds, the url must
        // be the first one handed to another app.
        host = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("url", "https://www.sheet-music-shop.example/news"));
        host.idleFor(2000);
        assertTrue(host.top() instanceof ItemsActivity);
        assertEquals("https://www.sheet-music-shop.example/news", host.otherApps.get(0).getDataString());
    }
}
