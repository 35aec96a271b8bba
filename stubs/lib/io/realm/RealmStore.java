// Part of the Realm stand-in (see Realm): the shared rows of one configuration in the running
// application.
package io.realm;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<Object, Map<Long, RealmStore>> STORES = new WeakHashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();

    static synchronized RealmStore forConfiguration(RealmConfiguration configuration, boolean create) {
        Map<Long, RealmStore> stores = STORES.computeIfAbsent(ActivityThread.currentApplication(), app -> new HashMap<>());
        RealmStore store = stores.get(configuration.schemaVersion);
        if (store == null && create) {
            store = new RealmStore();
            stores.put(configuration.schemaVersion, store);
        }
        return store;
    }

    synchronized List<Object> rows(Class<?> clazz) {
        List<Object> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    synchronized List<Object> snapshot(Class<?> clazz) {
        return new ArrayList<>(rows(clazz));
    }

    synchronized void remove(Class<?> clazz, List<?> objects) {
        List<Object> rows = rows(clazz);
        for (Object object : objects) {
            for (Iterator<Object> it = rows.iterator(); it.hasNext(); ) {
                if (it.next() == object) {
                    it.remove();
                }
            }
        }
    }

    synchronized void track(RealmResults<?> results) {
        liveResults.add(new WeakReference<>(results));
    }

    /** Re-runs every live query and tells their listeners on the main looper. */
    void commit() {
        List<RealmResults<?>> changed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<WeakReference<RealmResults<?>>> it = liveResults.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null) {
                    it.remove();
                } else {
                    results.refresh();
                    changed.add(results);
                }
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (RealmResults<?> results : changed) {
            main.post(results::notifyListeners);
        }
    }
}
