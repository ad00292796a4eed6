/*
 * STAND-IN for Google Play services' ConnectionResult (not served). Only its type is used, in
 * OnConnectionFailedListener; the stand-in GoogleApiClient never fails to connect.
 */
package com.google.android.gms.common;

/**
 * Has no members, while Play services' ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
