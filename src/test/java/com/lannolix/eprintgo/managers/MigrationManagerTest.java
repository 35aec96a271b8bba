/*
 * For each store version from 0 to 2, the test builds a fresh DynamicRealm holding only the Page
 * and ProductInfo classes, migrates it to version 4, and checks that a Message class now exists.
 */
package com.lannolix.eprintgo.managers;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import io.realm.DynamicRealm;

/**
 * The store's migration from the versions before the current one.
 */
public class MigrationManagerTest {

    @Test
    public void aStoreOfAnyOlderVersionGetsEveryLaterStep() {
        for (long version = 0; version <= 2; version++) {
            DynamicRealm realm = new DynamicRealm();
            realm.getSchema().create("Page");
            realm.getSchema().create("ProductInfo");
            new MigrationManager().migrate(realm, version, 4);
            assertNotNull("from version " + version, realm.getSchema().get("Message"));
        }
    }
}
