/*
 * Stand-in for Realm's list field type (Realm's native database is not served here).
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
