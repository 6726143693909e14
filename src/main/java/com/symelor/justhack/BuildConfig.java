package com.symelor.justhack;

/**
 * Fixed build constants for a release build with debug turned off.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.vendor.justhack";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 25;
	public static final String VERSION_NAME = "1.0";
}
