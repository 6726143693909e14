// Stands in for com.google.android.gms.common.api.PendingResult (Google Play services, not
// rebuilt).
package com.google.android.gms.common.api;

/** A result that is ready, or (null) one that never completes. */
public class PendingResult<R extends Result> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls back at once with a ready result; a result that never completes never calls back. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        if (result != null) {
            callback.onResult(result);
        }
    }
}
