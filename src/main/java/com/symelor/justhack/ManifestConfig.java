package com.symelor.justhack;

/**
 * Keeps the permission name as a single constant for code to reference.
 */
public final class ManifestConfig {
    public static final class PermissionNames {
        public static final String c2dMessagePermission = "com.vendor.justhack.permission.C2D_MESSAGE";
    }
}
