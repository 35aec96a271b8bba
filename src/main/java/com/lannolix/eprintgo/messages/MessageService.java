/*
 * Handles each Firebase push message. It copies the notification title and body, the sent time and
 * every data pair into a new unread Message, tags it with the stored auth token and saves it in
 * Realm under the next free id. It then sends a local broadcast so that listening screens can
 * refresh. A Realm is opened with ProductLibraryManager's schema version for each message and
 * closed once the write is done.
 */
package com.lannolix.eprintgo.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Message;
import com.lannolix.eprintgo.models.MessageData;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Collections;
import java.util.Map;

/**
 * Stores each pushed message for the logged-in user and tells the open screens.
 */
public class MessageService extends FirebaseMessagingService {
    private static final String TAG = "MessageService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "MESSAGE RECEIVED");
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION).build();
        Realm realm = Realm.getInstance(realmConfiguration);

        Message message = new Message();
        // Data-only messages carry no notification, so their title and text stay unset.
        if (remoteMessage.getNotification() != null) {
            message.realmSet$title(remoteMessage.getNotification().getTitle());
            message.realmSet$messageText(remoteMessage.getNotification().getBody());
        }
        message.realmSet$timestamp(remoteMessage.getSentTime());
        // Tags the message with the token of whichever user is logged in at the moment it arrives.
        message.realmSet$userAuthenticationToken(new Preferences(this).read(R.string.auth_token_key));
        message.realmSet$read(false);
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            MessageData data = new MessageData();
            data.realmSet$key(entry.getKey());
            data.realmSet$value(entry.getValue());
            message.realmGet$messageData().add(data);
        }

        realm.executeTransaction(r -> {
            // The new id is one more than the highest stored id, starting at 1: stored ids 1, 2
            // and 5 give 6, and an empty table gives 1. Working it out inside the write
            // transaction keeps two deliveries from taking the same id.
            int id = 1;
            for (Message stored : r.where(Message.class).findAll()) {
                id = Math.max(id, stored.realmGet$id() + 1);
            }
            message.realmSet$id(id);
            r.copyToRealm(Collections.singletonList(message));
        });
        realm.close();

        // Sent after the commit and close, so receivers that query Realm see the new message.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("eprint_message_received"));
    }
}
