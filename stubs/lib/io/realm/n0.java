// Part of the Realm stand-in (see Realm): the accessors of the stored MessageData fields, which Realm's
// annotation processor would generate under this name.
package io.realm;

public interface n0 {
    String realmGet$key();
    String realmGet$value();
}
