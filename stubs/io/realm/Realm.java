// Stand-in for Realm Java (not served; it needs its own build plugin and native code): an
// in-process object store. Every Realm opened with an equal configuration shares one store; its
// objects are the caller's own instances, and live results re-run their queries after each commit.
package io.realm;

import java.io.FileNotFoundException;
import java.util.List;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.forConfiguration(configuration, true));
    }

    /** Sets the default configuration. */
    public static void m(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Runs the migration when a store of an older schema version is held. */
    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) throws FileNotFoundException {
        RealmStore store = RealmStore.forConfiguration(configuration, false);
        if (store == null) {
            throw new FileNotFoundException("No Realm stored for schema version " + configuration.schemaVersion);
        }
        if (store.version < configuration.schemaVersion) {
            migration.migrate(new DynamicRealm(), store.version, configuration.schemaVersion);
            store.version = configuration.schemaVersion;
        }
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void beginTransaction() {
        store.lock.lock();
    }

    public void commitTransaction() {
        try {
            store.commit();
        } finally {
            store.lock.unlock();
        }
    }

    /** Stores the given objects. */
    public void l0(List<?> objects) {
        synchronized (store) {
            for (Object object : objects) {
                store.rows(object.getClass()).add(object);
            }
        }
    }

    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
