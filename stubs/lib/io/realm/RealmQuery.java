// Part of the Realm stand-in (see Realm): conditions on the public fields of the stored objects,
// joined by and, with not and groups.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class RealmQuery<E> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final Deque<List<Predicate<Object>>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<>();
    private boolean negateNext;
    private String sortField;
    private Sort sortOrder;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(new ArrayList<>());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        boolean negate = negateNext;
        negateNext = false;
        groups.peek().add(negate ? condition.negate() : condition);
        return this;
    }

    static Object value(Object object, String field) {
        try {
            return object.getClass().getField(field).get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown field " + field, e);
        }
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(o -> Objects.equals(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(o -> Objects.equals(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(o -> Objects.equals(value(o, field), value));
    }

    /** like: '*' stands for any run of characters, '?' for one. */
    public RealmQuery<E> like(String field, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern compiled = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return add(o -> {
            Object v = value(o, field);
            return v != null && compiled.matcher(v.toString()).matches();
        });
    }

    /** not: negates the next condition or group. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /** Begins a group. */
    public RealmQuery<E> beginGroup() {
        groupNegated.push(negateNext);
        negateNext = false;
        groups.push(new ArrayList<>());
        return this;
    }

    /** Ends a group. */
    public RealmQuery<E> endGroup() {
        Predicate<Object> group = all(groups.pop());
        negateNext = groupNegated.pop();
        return add(group);
    }

    private static Predicate<Object> all(List<Predicate<Object>> conditions) {
        List<Predicate<Object>> copy = new ArrayList<>(conditions);
        return o -> copy.stream().allMatch(c -> c.test(o));
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = field;
        sortOrder = order;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(store, clazz, all(groups.getLast()), sortField, sortOrder);
        store.track(results);
        return results;
    }

    /** The first match, or null. */
    public E findFirst() {
        RealmResults<E> results = new RealmResults<>(store, clazz, all(groups.getLast()), sortField, sortOrder);
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return new RealmResults<>(store, clazz, all(groups.getLast()), null, null).size();
    }
}
