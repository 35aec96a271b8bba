// Part of the Realm stand-in (see Realm): the base of stored model classes.
package io.realm;

public abstract class RealmObject {
}
