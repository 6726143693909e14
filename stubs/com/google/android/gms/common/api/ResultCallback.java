// Stands in for com.google.android.gms.common.api.ResultCallback (Google Play services, not
// rebuilt).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
