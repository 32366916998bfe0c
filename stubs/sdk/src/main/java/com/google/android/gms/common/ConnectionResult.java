package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: whether a service of a
 * {@link com.google.android.gms.common.api.GoogleApiClient} is connected.
 */
public class ConnectionResult {

    private final boolean success;

    /**
     * Takes a boolean here; Play services' ConnectionResult is made from a status code.
     */
    public ConnectionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ConnectionResult{success=" + success + "}";
    }
}
