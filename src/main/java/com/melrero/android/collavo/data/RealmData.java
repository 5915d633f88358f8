/*
 * Opens default.realm at schema version 2 with CollavoRealmMigration. If the first getInstance
 * throws, it runs the migration explicitly, logging any failure, then calls getInstance once more
 * and lets that exception reach the caller.
 */
package com.melrero.android.collavo.data;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmData {

    public static Realm getRealm(Context context) {
        RealmConfiguration config = new RealmConfiguration.Builder(context).name("default.realm").migration(new CollavoRealmMigration(context)).schemaVersion(2).build();
        Realm realm = null;

        try {
            realm = Realm.getInstance(config);
        } catch (Exception e) {
            try {
                Realm.migrateRealm(config, new CollavoRealmMigration(context));
            } catch (Exception inE) {
                inE.printStackTrace();
            }
            realm = Realm.getInstance(config);
        }

        return realm;
    }
}
