/*
 * Reports schema version 2 to Realm for any old version, without changing the realm's schema or
 * data.
 */
package com.melrero.android.collavo.data;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmMigration;

public class CollavoRealmMigration implements RealmMigration {

    Context mContext;
    public CollavoRealmMigration(Context ctx) {
        mContext = ctx;
    }

    @Override
    public long execute(Realm realm, long oldVersion) {

        return 2L;
    }
}
