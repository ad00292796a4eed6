/*
 * STAND-IN for the response handler of the app's obfuscated HTTP client (com.b.a.a.g). onSuccess gets
 * the body (byte[]) of a 2xx answer, onFailure the body (or null) and status of any other; both run on
 * the main thread. b() ends a request that was never sent: onFailure(null, 0).
 */
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

public abstract class g {

	public abstract void onSuccess(Object o, int statusCode);

	public abstract void onFailure(Object o, int statusCode);

	public void b() {
		onFailure(null, 0);
	}

	void deliver(final byte[] body, final int statusCode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (statusCode >= 200 && statusCode < 300) {
					onSuccess(body, statusCode);
				} else {
					onFailure(body, statusCode);
				}
			}
		});
	}
}
