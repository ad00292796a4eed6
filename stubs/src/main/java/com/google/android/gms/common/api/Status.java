/*
 * STAND-IN for Google Play services' Status (not served): success, or the reason a call failed.
 */
package com.google.android.gms.common.api;

public class Status {

    /**
     * A failure text stands where Play services' Status keeps a status code.
     */
    private final String failure;

    /** A null failure means success. */
    public Status(String failure) {
        this.failure = failure;
    }

    public boolean isSuccess() {
        return failure == null;
    }

    @Override
    public String toString() {
        return "Status{" + (failure == null ? "SUCCESS" : failure) + "}";
    }
}
