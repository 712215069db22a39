/*
 * Holds a constant naming Android's phone permission group.
 */
package com.app.android.et.bees;

public final class Manifest {
    public static final class permission_group {
        public static final String PHONE = "android.permission-group.PHONE";
    }
}
