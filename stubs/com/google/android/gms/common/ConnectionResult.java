// Stands in for com.google.android.gms.common.ConnectionResult (Google Play services, not
// rebuilt): the stand-in client never fails to connect, so none is ever made.
package com.google.android.gms.common;

/** Why a GoogleApiClient failed to connect. */
public class ConnectionResult {
}
