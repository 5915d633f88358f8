/*
 * Stand-in for Realm (Realm's native database is not served here): an in-memory object store per
 * configuration (the app's files folder and the name), shared by every instance in the process.
 */
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();
    private static final Map<String, Long> VERSIONS = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables;

    private Realm(Map<Class<?>, List<RealmObject>> tables) {
        this.tables = tables;
    }

    public static Realm getInstance(RealmConfiguration config) {
        synchronized (STORES) {
            Map<Class<?>, List<RealmObject>> tables = STORES.get(config.path);
            if (tables == null) {
                tables = new HashMap<>();
                STORES.put(config.path, tables);
                VERSIONS.put(config.path, config.schemaVersion);
            } else if (VERSIONS.get(config.path) < config.schemaVersion) {
                throw new IllegalStateException("Realm " + config.path + " needs a migration");
            }
            return new Realm(tables);
        }
    }

    public static void migrateRealm(RealmConfiguration config, RealmMigration migration) {
        synchronized (STORES) {
            Map<Class<?>, List<RealmObject>> tables = STORES.get(config.path);
            if (tables != null) {
                VERSIONS.put(config.path, migration.execute(new Realm(tables), VERSIONS.get(config.path)));
            }
        }
    }

    private List<RealmObject> table(Class<?> type) {
        synchronized (tables) {
            List<RealmObject> table = tables.get(type);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(type, table);
            }
            return table;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(table(type));
    }

    /** A new stored object whose RealmList fields are empty lists. */
    public <E extends RealmObject> E createObject(Class<E> type) {
        // No transaction check here, unlike Realm, which throws IllegalStateException when an
        // object is created outside a write transaction.
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    field.set(object, new RealmList<>());
                }
            }
            List<RealmObject> table = table(type);
            synchronized (table) {
                table.add(object);
            }
            object.owner = table;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Empty, unlike Realm, where this takes the write lock; changes here apply at once.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
