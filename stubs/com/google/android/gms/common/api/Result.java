// Stands in for com.google.android.gms.common.api.Result (Google Play services, not rebuilt).
package com.google.android.gms.common.api;

/** The result of a Google API call. */
public interface Result {

    Status getStatus();
}
