/*
 * Realm model of one message. It holds the title and text shown in a row and key–value data that
 * may hold a url. It also holds the owner's authentication token used as a query filter, a
 * timestamp used for newest-first sorting, a read flag set when the row is tapped, and an id used
 * for deletion. Each accessor reads or writes its field directly. The constructor attaches Realm's
 * object context when the instance is a proxy and starts messageData as an empty list.
 */
package com.lannolix.eprintgo.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lannolix_eprintgo_models_MessageRealmProxyInterface;

public class Message extends RealmObject implements com_lannolix_eprintgo_models_MessageRealmProxyInterface {

    public Message() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Each new Message starts with a non-null list, so code that iterates messageData does not
        // need a null check on a fresh instance.
        this.realmSet$messageData(new RealmList());
    }

    public int expirationTime;
    public RealmList<MessageData> messageData;
    public String messageText;
    public String title;
    public String userAuthenticationToken;
    public long timestamp;
    public boolean read;
    public int id;

    @Override
    public int realmGet$expirationTime() {
        return expirationTime;
    }

    @Override
    public RealmList realmGet$messageData() {
        return messageData;
    }

    @Override
    public String realmGet$messageText() {
        return messageText;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$userAuthenticationToken() {
        return userAuthenticationToken;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public boolean realmGet$read() {
        return read;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    public void realmSet$expirationTime(int value) {
        expirationTime = value;
    }

    public void realmSet$messageData(RealmList value) {
        messageData = value;
    }

    public void realmSet$messageText(String value) {
        messageText = value;
    }

    public void realmSet$title(String value) {
        title = value;
    }

    public void realmSet$userAuthenticationToken(String value) {
        userAuthenticationToken = value;
    }

    public void realmSet$timestamp(long value) {
        timestamp = value;
    }

    public void realmSet$read(boolean value) {
        read = value;
    }

    public void realmSet$id(int value) {
        id = value;
    }
}
