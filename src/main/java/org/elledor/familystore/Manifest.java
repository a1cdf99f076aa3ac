/*
 * Holds the app's custom permission name strings as constants, in a nested permission class.
 */
package org.elledor.familystore;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.elledor.familystore.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="org.elledor.familystore.permission.MAPS_RECEIVE";
    }
}
