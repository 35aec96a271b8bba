// Part of the Realm stand-in (see Realm): a live list that re-runs its query after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final Predicate<Object> condition;
    private final String sortField;
    private final Sort sortOrder;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows;

    RealmResults(RealmStore store, Class<E> clazz, Predicate<Object> condition, String sortField, Sort sortOrder) {
        this.store = store;
        this.clazz = clazz;
        this.condition = condition;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        refresh();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void refresh() {
        List<E> matches = new ArrayList<>();
        for (Object object : store.snapshot(clazz)) {
            if (condition.test(object)) {
                matches.add((E) object);
            }
        }
        if (sortField != null) {
            Comparator<E> order = Comparator.comparing(o -> (Comparable) RealmQuery.value(o, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            matches.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        rows = matches;
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    /** Iterates over the rows as they are now, whatever later commits change. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmResults<E> sort(String field, Sort order) {
        RealmResults<E> sorted = new RealmResults<>(store, clazz, condition, field, order);
        store.track(sorted);
        return sorted;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public boolean deleteAllFromRealm() {
        List<E> current = rows;
        store.remove(clazz, current);
        return !current.isEmpty();
    }
}
