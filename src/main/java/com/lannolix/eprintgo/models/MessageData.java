/*
 * Realm model of one key–value string pair attached to a Message; MessageHolder.getMessageUrl
 * reads the entry whose key is url. The constructor attaches Realm's object context for proxies,
 * and the accessors read and write the two fields directly.
 */
package com.lannolix.eprintgo.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lannolix_eprintgo_models_MessageDataRealmProxyInterface;

public class MessageData extends RealmObject implements com_lannolix_eprintgo_models_MessageDataRealmProxyInterface {

    public String key;
    public String value;

    public MessageData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    public void realmSet$key(String value) {
        key = value;
    }

    public void realmSet$value(String value) {
        this.value = value;
    }
}
