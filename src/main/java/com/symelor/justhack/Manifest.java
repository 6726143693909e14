package com.symelor.justhack;

/**
 * Keeps the permission name as a single constant for code to reference.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vendor.justhack.permission.C2D_MESSAGE";
    }
}
