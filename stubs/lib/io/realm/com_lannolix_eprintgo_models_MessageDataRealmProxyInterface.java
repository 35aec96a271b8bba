// Part of the Realm stand-in (see Realm): the accessors of the stored MessageData fields, which Realm's
// annotation processor generates under this name.
package io.realm;

public interface com_lannolix_eprintgo_models_MessageDataRealmProxyInterface {
    String realmGet$key();
    String realmGet$value();
}
