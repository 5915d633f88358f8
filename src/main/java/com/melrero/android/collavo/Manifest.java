/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.melrero.android.collavo;

public final class Manifest {
    public Manifest() {};

    public final static class permission {
        public final static String C2D_MESSAGE = "com.melrero.android.collavo.permission.C2D_MESSAGE";
    };
}
