/*
 * Lists the messages stored for the current authentication token, newest first, and lets the user
 * open them, swipe them away or undo a dismissal. initData opens a Realm and keeps a live,
 * filtered result set whose change listener reloads the adapter. initRecyclerView then builds the
 * adapter from a copy of those results, so the two must run in that order. Tapping a row marks its
 * message read and opens its url, and a completed swipe deletes it from Realm and from the
 * adapter. A local broadcast received while resumed, or a configuration change, re-copies the
 * results into the adapter, and onDestroy detaches the listener and closes the Realm.
 */
package com.lannolix.eprintgo.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.activities.EPrintActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Message;
import com.lannolix.eprintgo.swipe.SwipeToDismissTouchListener;
import com.lannolix.eprintgo.swipe.SwipeableItemClickListener;
import com.lannolix.eprintgo.swipe.adapter.RecyclerViewAdapter;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class MessagesActivity extends EPrintActivity {

    private static final String TAG = "MessagesActivity";
    private TextView noMessagesTextView;
    private RecyclerView recyclerViewMessages;
    private LinearLayoutManager linearLayoutManager;
    private MessageRecyclerAdapter messageRecyclerAdapter;
    private Realm realm;
    /**
     * Live query results owned by realm; they are copied into plain lists before being handed to
     * the adapter.
     */
    private RealmResults<Message> messages;
    private SwipeToDismissTouchListener<RecyclerViewAdapter> swipeTouchListener;
    /**
     * initTouchListeners returns at once while this is true.
     */
    private boolean touchListenersInitialized = false;

    /*
     * Broadcast receiver for messages
     * */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "RECEIVED MESSAGE");
            drawerManager.updateBadge();
            refreshData();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the list from the current results so the rows are laid out again for the new
        // configuration.
        refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        context = this;

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewMessages = findViewById(R.id.recyclerview_messages);
        noMessagesTextView = findViewById(R.id.no_messages);
        recyclerViewMessages.setLayoutManager(linearLayoutManager);

        // initToolbar must run before toolbar.setTitle, and initData before initRecyclerView,
        // which copies messages into the new adapter.
        initToolbar();
        initDrawer();
        toolbar.setTitle(R.string.messages_title);
        initData();
        initRecyclerView();

    }

    /**
     * The Realm stays open until onDestroy, because messages and its change listener are valid only
     * while it is. The token filter is applied once, so a later change to
     * Globals.authenticationToken does not alter these results.
     */
    private void initData() {
        RealmConfiguration realmConfiguration = new RealmConfiguration
                .Builder()
                .schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION)
                .build();
        realm = Realm.getInstance(realmConfiguration);

        RealmQuery<Message> realmQuery = realm.where(Message.class);
        realmQuery.equalTo("userAuthenticationToken", Globals.authenticationToken);
        realmQuery.sort("timestamp", Sort.DESCENDING);
        messages = realmQuery.findAll();
        messages.addChangeListener(this::onMessagesChanged);
    }

    /*
     * Show the no messages text view when there are no messages to display
     * */
    private void checkForNoItems() {
        // Reads the adapter's count, not the Realm results, so it must run after initRecyclerView
        // and reflects a swipe removal at once.
        if (messageRecyclerAdapter.getItemCount() == 0) {
            Log.i(TAG, "NO MESSAGES");
            noMessagesTextView.setText(R.string.no_messages);
            recyclerViewMessages.setVisibility(View.GONE);
            noMessagesTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerViewMessages.setVisibility(View.VISIBLE);
            noMessagesTextView.setVisibility(View.GONE);
        }
    }

    private void onMessagesChanged(RealmResults<Message> results) {
        Log.i(TAG, "MESSAGES CHANGE");
        // Runs when Realm reports a change to the matching messages, such as a deletion. The
        // adapter gets a fresh copy and the empty view is checked again.
        messageRecyclerAdapter.updateMessages(new ArrayList<>(results));
        checkForNoItems();
    }

    private void handleItemClick(View view, int position) {
        final int viewID = view.getId();
        // The delete and undo labels in a row act on the swipe listener's pending dismissal
        // instead of opening the message.
        if (viewID == R.id.txt_delete_message) {
            swipeTouchListener.processPendingDismisses();
        } else if (viewID == R.id.txt_undo_message) {
            swipeTouchListener.undoPendingDismiss();
        } else {
            final MessageRecyclerAdapter adapter = (MessageRecyclerAdapter) recyclerViewMessages.getAdapter();
            // The holder is looked up by the clicked position in the adapter's map of last bound
            // holders.
            MessageHolder holder = adapter.messageHolderMap.get(position);
            // The screen's own Realm, open until onDestroy
            realm.beginTransaction();
            holder.getMessage().realmSet$read(true);
            realm.commitTransaction();
            drawerManager.updateBadge();
            String url = holder.getMessageUrl();
            // An empty url means the message's data has no url entry, so nothing is launched.
            if (!url.equals("")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                this.startActivity(intent);
            }
        }
    }

    private void initRecyclerView() {
        recyclerViewMessages.setLayoutManager(linearLayoutManager);
        initTouchListeners();

        final DividerItemDecoration dividerHorizontal = new DividerItemDecoration(recyclerViewMessages.getContext(), linearLayoutManager.getOrientation());
        // Adding the divider only when none exists keeps repeated calls from stacking dividers.
        if (recyclerViewMessages.getItemDecorationCount() == 0) {
            recyclerViewMessages.addItemDecoration(dividerHorizontal);
        }

        messageRecyclerAdapter = new MessageRecyclerAdapter(new ArrayList<>(messages));
        recyclerViewMessages.setAdapter(messageRecyclerAdapter);

        checkForNoItems();
    }

    private void initTouchListeners() {
        if (touchListenersInitialized) {
            return;
        }

        RecyclerViewAdapter adapter = new RecyclerViewAdapter(recyclerViewMessages);

        swipeTouchListener = new SwipeToDismissTouchListener<>(adapter, new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
            @Override
            public boolean canDismiss(int position) {
                // Every row can be swiped.
                return true;
            }

            @Override
            public void onPendingDismiss(RecyclerViewAdapter recyclerView, int position) {
            }

            @Override
            public void onDismiss(RecyclerViewAdapter recyclerView, int position) {
                // Runs when the swipe listener completes a dismissal. The Realm row and the
                // adapter entry are removed, then the empty view is checked again.
                removeItem(position);
                checkForNoItems();
            }
        });
        swipeTouchListener.setDismissDelay(3000L);
        recyclerViewMessages.setOnTouchListener(swipeTouchListener);
        recyclerViewMessages.addOnScrollListener((RecyclerView.OnScrollListener) swipeTouchListener.makeScrollListener());

        // Row taps go to handleItemClick with the tapped view and its adapter position.
        SwipeableItemClickListener swipeableItemClickListener = new SwipeableItemClickListener(this, (view, position) -> handleItemClick(view, position));
        recyclerViewMessages.addOnItemTouchListener(swipeableItemClickListener);
    }

    private void refreshData() {
        // Copies the live results again, since the adapter never reads them directly.
        messageRecyclerAdapter.updateMessages(new ArrayList<>(messages));
        // Detach and reattach adapter and layout manager to redraw the list
        recyclerViewMessages.setAdapter(null);
        recyclerViewMessages.setLayoutManager(null);
        recyclerViewMessages.setAdapter(messageRecyclerAdapter);
        recyclerViewMessages.setLayoutManager(linearLayoutManager);
        messageRecyclerAdapter.notifyDataSetChanged();
    }

    private void removeItem(int position) {

        // The message is deleted from Realm first, through the holder last bound at this position.
        // When no holder is mapped there, the Realm row stays and only the list entry is removed.
        MessageHolder holder = messageRecyclerAdapter.messageHolderMap.get(position);
        if (holder != null) {
            holder.delete();
        }

        // The count is read before the removal, which sends its own notice. With 5 items and
        // position 2, the two items that move up are marked changed.
        int itemCount = messageRecyclerAdapter.getItemCount();
        messageRecyclerAdapter.onItemDismiss(position);
        messageRecyclerAdapter.notifyItemRangeChanged(position, itemCount - position - 1);
        drawerManager.updateBadge();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the receiver is registered here and unregistered in onPause, broadcasts with the
        // action eprint_message_received are not received while the screen is paused.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        messageReceiver,
                        new IntentFilter("eprint_message_received"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the Realm closes, since the results and their listener
        // belong to that instance.
        messages.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MessagesActivity.class);
        context.startActivity(intent);
    }
}
