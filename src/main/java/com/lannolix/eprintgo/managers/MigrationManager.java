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
            // Page and ProductInfo are changed only if they exist.
            RealmObjectSchema pageSchema = schema.d("Page");
            if(pageSchema != null){
                pageSchema.a("portrait", byte[].class)
                        .a("landscape", byte[].class);
            }
        }
        if(oldVersion <= 2){
            RealmObjectSchema messageDataSchema = schema.c("MessageData")
                    .a("key", String.class)
                    .a("value", String.class);

            schema.c("Message")
                    .a("id", Integer.TYPE)
                    .a("messageText", String.class)
                    .a("title", String.class)
                    .a("timestamp", Long.TYPE)
                    .a("expirationTime", Integer.TYPE)
                    .a("userAuthenticationToken", String.class)
                    .a("read", Boolean.TYPE)
                    .b("messageData", messageDataSchema);
        }
        if(oldVersion <= 3){ // Add Disclaimer Option field to ProductInfo object
            RealmObjectSchema productInfoSchema = schema.d("ProductInfo");
            if(productInfoSchema != null){
                productInfoSchema.a("disclaimerOption", Integer.TYPE);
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
