/*
 * Stand-in for Realm (Realm's native database is not served here): an in-memory object store per
 * configuration name, shared by every instance in the process.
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
            Map<Class<?>, List<RealmObject>> tables = STORES.get(config.name);
            if (tables == null) {
                tables = new HashMap<>();
                STORES.put(config.name, tables);
                VERSIONS.put(config.name, config.schemaVersion);
            } else if (VERSIONS.get(config.name) < config.schemaVersion) {
                throw new IllegalStateException("Realm " + config.name + " needs a migration");
            }
            return new Realm(tables);
        }
    }

    public static void migrateRealm(RealmConfiguration config, RealmMigration migration) {
        Realm realm = getInstance(new RealmConfiguration.Builder(null).name(config.name).build());
        synchronized (STORES) {
            VERSIONS.put(config.name, migration.execute(realm, VERSIONS.get(config.name)));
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

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
