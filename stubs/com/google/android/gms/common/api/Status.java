// Stands in for com.google.android.gms.common.api.Status (Google Play services, not rebuilt).
package com.google.android.gms.common.api;

/** A status code; 0 is success. */
public class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
