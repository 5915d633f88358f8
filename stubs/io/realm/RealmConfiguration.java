/*
 * Stand-in for Realm's configuration (Realm's native database is not served here): names the
 * in-memory store that Realm of this folder keeps, by the app's files folder and the name, as a
 * Realm file would be.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {
    final String name;
    final String path;
    final RealmMigration migration;
    final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        path = builder.dir + "/" + builder.name;
        migration = builder.migration;
        schemaVersion = builder.schemaVersion;
    }

    public static class Builder {
        private final String dir;
        private String name = "default.realm";
        private RealmMigration migration;
        private long schemaVersion;

        public Builder(Context context) {
            dir = context.getFilesDir().getAbsolutePath();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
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
