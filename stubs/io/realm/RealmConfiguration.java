/*
 * Stand-in for Realm's configuration (Realm's native database is not served here): names the
 * in-memory store that Realm of this folder keeps, by the app's files folder and the name, as a
 * Realm file would be.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {
    final String path;
    final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        path = builder.dir + "/" + builder.name;
        schemaVersion = builder.schemaVersion;
    }

    public static class Builder {
        private final String dir;
        private String name = "default.realm";
        private long schemaVersion;

        public Builder(Context context) {
            dir = context.getFilesDir().getAbsolutePath();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The app migrates by Realm.migrateRealm when getInstance says it must. */
        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
