// Part of the Realm stand-in (see Realm).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    final Map<String, Object> fields = new LinkedHashMap<>();

    /** Adds a field. */
    public RealmObjectSchema addField(String field, Class<?> type) {
        fields.put(field, type);
        return this;
    }

    /** Adds a list field of another class. */
    public RealmObjectSchema addRealmListField(String field, RealmObjectSchema schema) {
        fields.put(field, schema);
        return this;
    }
}
