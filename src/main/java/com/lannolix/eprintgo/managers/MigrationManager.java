/*
 * Upgrades an existing Realm store when its schema version is older than the code's, applying
 * field and class additions step by step in migrate. equals and hashCode make every instance
 * interchangeable.
 */
package com.lannolix.eprintgo.managers;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MigrationManager implements RealmMigration {

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Each step runs for every older version, so a store several versions behind gets them all
        if(oldVersion == 0){
            RealmObjectSchema pageSchema = schema.get("Page");
            if(pageSchema != null){
                pageSchema.addField("portrait", byte[].class)
                        .addField("landscape", byte[].class);
            }
        }
        if(oldVersion <= 2){
            // MessageData is created first because Message's messageData list field refers to its
            // schema.
            RealmObjectSchema messageDataSchema = schema.create("MessageData")
                    .addField("key", String.class)
                    .addField("value", String.class);

            schema.create("Message")
                    .addField("id", Integer.TYPE)
                    .addField("messageText", String.class)
                    .addField("title", String.class)
                    .addField("timestamp", Long.TYPE)
                    .addField("expirationTime", Integer.TYPE)
                    .addField("userAuthenticationToken", String.class)
                    .addField("read", Boolean.TYPE)
                    .addRealmListField("messageData", messageDataSchema);
        }
        if(oldVersion <= 3){ // Add Disclaimer Option field to ProductInfo object
            RealmObjectSchema productInfoSchema = schema.get("ProductInfo");
            if(productInfoSchema != null){
                productInfoSchema.addField("disclaimerOption", Integer.TYPE);
            }
        }
    }


    @Override
    public boolean equals(final Object obj) {
        return obj instanceof MigrationManager;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
