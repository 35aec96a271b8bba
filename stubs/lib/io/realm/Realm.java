// Stand-in for Realm Java (not served; it needs its own build plugin and native code): an
// in-process object store of the running application. Every Realm opened with an equal
// configuration shares one store; its objects are the caller's own instances, and live results
// re-run their queries after each commit.
package io.realm;

import java.io.FileNotFoundException;
import java.util.List;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private final RealmConfiguration configuration;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    private RealmStore store() {
        return RealmStore.forConfiguration(configuration, true);
    }

    /** Sets the default configuration. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Throws when nothing is stored yet. A store held in this process already has the schema of its
     * configuration, so there is nothing to migrate.
     */
    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) throws FileNotFoundException {
        if (RealmStore.forConfiguration(configuration, false) == null) {
            throw new FileNotFoundException("No Realm stored for schema version " + configuration.schemaVersion);
        }
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store(), clazz);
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
        store().lock.lock();
    }

    public void commitTransaction() {
        RealmStore store = store();
        try {
            store.commit();
        } finally {
            store.lock.unlock();
        }
    }

    /** Stores the given objects. */
    public void copyToRealm(List<?> objects) {
        RealmStore store = store();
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
