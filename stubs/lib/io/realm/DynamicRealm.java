// Part of the Realm stand-in (see Realm): the schema a migration changes. The stand-in's rows are the
// model classes themselves, so the schema only records the names it is given.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
