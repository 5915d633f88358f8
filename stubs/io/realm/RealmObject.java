/*
 * Stand-in for Realm's base class of stored objects (Realm's native database is not served here).
 */
package io.realm;

import java.util.List;

public abstract class RealmObject {
    /** The store's list this object sits in; null for an object never created through Realm. */
    List<RealmObject> owner;

    public void removeFromRealm() {
        if (owner != null) {
            synchronized (owner) {
                owner.remove(this);
            }
            owner = null;
        }
    }
}
