/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.beldara.warastore;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.beldara.warastore.permission.C2D_MESSAGE";
    }
}
