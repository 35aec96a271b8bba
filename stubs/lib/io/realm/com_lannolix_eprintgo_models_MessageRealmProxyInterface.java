// Part of the Realm stand-in (see Realm): the accessors of the stored Message fields, which Realm's
// annotation processor generates under this name.
package io.realm;

public interface com_lannolix_eprintgo_models_MessageRealmProxyInterface {
    int realmGet$expirationTime();
    RealmList realmGet$messageData();
    String realmGet$messageText();
    String realmGet$title();
    String realmGet$userAuthenticationToken();
    long realmGet$timestamp();
    boolean realmGet$read();
    int realmGet$id();
}
