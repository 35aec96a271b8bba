// Part of the Realm stand-in (see Realm): the accessors of the stored Message fields, which Realm's
// annotation processor would generate under this name.
package io.realm;

public interface p0 {
    int realmGet$expirationTime();
    RealmList realmGet$messageData();
    String realmGet$messageText();
    String realmGet$title();
    String realmGet$userAuthenticationToken();
    long realmGet$timestamp();
    boolean realmGet$read();
    int realmGet$id();
}
