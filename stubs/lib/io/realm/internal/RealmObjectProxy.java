// Part of the Realm stand-in (see io.realm.Realm): the stand-in stores plain objects and makes no
// proxies, so no model is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
