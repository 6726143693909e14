package com.symelor.justhack;

/**
 * Fixed build constants for a release build with debug turned off.
 */
public final class BuildInfo {
	public static final boolean debug = false;
	public static final String applicationId = "com.vendor.justhack";
	public static final String buildType = "release";
	public static final String flavor = "";
	public static final int versionCode = 25;
	public static final String versionName = "1.0";
}
