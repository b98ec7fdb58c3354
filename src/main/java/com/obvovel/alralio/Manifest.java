/*
 * Holds this app's custom C2D_MESSAGE permission name as a constant.
 */
package com.obvovel.alralio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvovel.alralio.permission.C2D_MESSAGE";
    }
}
