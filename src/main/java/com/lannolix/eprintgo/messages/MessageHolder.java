/*
 * Shows one stored message in a list row and acts on it. The constructor finds the title and body
 * views once. bindMessage must run before getMessageUrl, delete or getMessage return anything
 * useful, since they all read the message it stores. getMessageUrl scans the message's key–value
 * data. delete removes every stored message with the same id through a short-lived Realm opened
 * with the app's schema version.
 */
package com.lannolix.eprintgo.messages;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.Message;
import com.lannolix.eprintgo.models.MessageData;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class MessageHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "MessageHolder";

    private final TextView messageTitle;
    private final TextView messageBody;
    private Message message;

    public MessageHolder(View itemView) {
        super(itemView);
        Log.i(TAG, "MessageHolder Constructor");
        messageTitle = itemView.findViewById(R.id.message_title);
        messageBody = itemView.findViewById(R.id.message_body);
    }

    public void bindMessage(Message message) {
        this.message = message;
        messageTitle.setText(message.realmGet$title());
        messageBody.setText(message.realmGet$messageText());
    }

    public String getMessageUrl() {
        String url = "";
        // Walks all entries without stopping, so when several have the key url the last one wins.
        // With none it returns the empty string, which the caller treats as no link.
        for (MessageData messageData : (RealmList<MessageData>) getMessage().realmGet$messageData()) {
            if (messageData.realmGet$key().equals("url"))
                url = messageData.realmGet$value();
        }
        Log.i(TAG, url);
        return url;
    }

    public void delete() {
        RealmConfiguration realmConfiguration = new RealmConfiguration
                .Builder()
                .schemaVersion(ProductLibraryManager.CURRENT_SCHEMA_VERSION)
                .build();
        Realm realm = Realm.getInstance(realmConfiguration);
        realm.executeTransaction(r -> deleteMessageFromRealm(realm, r));
        realm.close();
    }

    private void deleteMessageFromRealm(Realm realm, Realm r) {
        // Matching by id rather than deleting the bound object itself removes all rows that share
        // that id.
        RealmQuery<Message> realmQuery = realm.where(Message.class);
        realmQuery.equalTo("id", getMessage().realmGet$id());
        RealmResults<Message> messageItem = realmQuery.findAll();
        messageItem.deleteAllFromRealm();
    }

    public Message getMessage() {
        return message;
    }
}
