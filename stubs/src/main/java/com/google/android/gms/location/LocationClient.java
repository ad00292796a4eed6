/*
 * STAND-IN for Google Play services location (com.google.android.gms.location), a host program on the
 * device that is not served. connect() reports connected at once (on the main thread); the last fix is
 * the newest last-known location of Android's LocationManager providers (null when there is none).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	/**
	 * The failure listener is dropped, so no connection failure is ever reported.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
		callbacks.onDisconnected();
	}

	public Location getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : manager.getProviders(false)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (last == null || fix.getTime() > last.getTime())) {
				last = fix;
			}
		}
		// Until connect's posted callback has run, this answers null, where Play services throws
		// IllegalStateException when not connected.
		return connected ? last : null;
	}
}
