/*
 * STAND-IN for Google Play services' PendingResult (not served): the in-process wearable network
 * (see Wearable) answers at once, so await returns the result computed when the call was made.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
