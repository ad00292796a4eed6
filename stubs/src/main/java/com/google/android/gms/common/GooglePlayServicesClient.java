/*
 * STAND-IN for Google Play services (com.google.android.gms.common), a host program on the device that
 * is not served: the connection callbacks of a client such as LocationClient.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Only the callback interfaces are declared; the Play services interface also declares connect,
 * disconnect and isConnected.
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
