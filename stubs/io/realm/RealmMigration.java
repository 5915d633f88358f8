/*
 * Stand-in for Realm's migration interface (Realm's native database is not served here).
 */
package io.realm;

public interface RealmMigration {
    /** Returns the schema version the data is at afterwards. */
    long execute(Realm realm, long oldVersion);
}
