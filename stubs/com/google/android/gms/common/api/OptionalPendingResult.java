// Stands in for com.google.android.gms.common.api.OptionalPendingResult (Google Play services,
// not rebuilt).
package com.google.android.gms.common.api;

/** A PendingResult that tells whether it is already done. */
public class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return result != null;
    }

    public R get() {
        if (result == null) {
            throw new IllegalStateException("Result is not ready");
        }
        return result;
    }
}
