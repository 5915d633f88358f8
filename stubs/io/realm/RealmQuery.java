/*
 * Stand-in for Realm's query builder (Realm's native database is not served here): conditions
 * match the stored objects' fields by name.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final List<RealmObject> store;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(List<RealmObject> store) {
        this.store = store;
    }

    private RealmQuery<E> equal(String field, final Object expected) {
        return add(field, new Condition() {
            @Override
            public boolean matches(Object value) {
                if (value instanceof Number && expected instanceof Number) {
                    return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
                }
                return value == null ? expected == null : value.equals(expected);
            }
        });
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return equal(field, value);
    }

    public RealmQuery<E> contains(String field, final String part) {
        return add(field, new Condition() {
            @Override
            public boolean matches(Object value) {
                // Matches any field type by its toString text, unlike Realm, which allows contains
                // only on String fields.
                return value != null && value.toString().contains(part);
            }
        });
    }

    private RealmQuery<E> add(String field, Condition condition) {
        // The field name is checked only when findAll reads an object, so a query on an empty
        // store never rejects it; Realm rejects an unknown field when the condition is added.
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public long count() {
        return findAll().size();
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> result = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store) {
                if (matches(object)) {
                    result.add((E) object);
                }
            }
        }
        return new RealmResults<>(result);
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fields.size(); i++) {
            if (!conditions.get(i).matches(read(object, fields.get(i)))) {
                return false;
            }
        }
        return true;
    }

    static Object read(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
    }
}
