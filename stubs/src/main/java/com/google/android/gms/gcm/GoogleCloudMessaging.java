/*
 * STAND-IN for Google Play services GCM (com.google.android.gms.gcm), a host program on the device that
 * is not served. Only what the app calls: the type of a received GCM intent, as the real one reads it
 * (its "message_type" extra; none means a plain message).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String getMessageType(Intent intent) {
		// The intent's action goes unchecked, while Play services answers null for an intent that
		// is not a GCM receive.
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
