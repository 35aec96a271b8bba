// Part of the Realm stand-in (see Realm).
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    /** Creates a class schema. */
    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema();
        classes.put(className, schema);
        return schema;
    }

    /** The class schema, or null. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
