/*
 * STAND-IN for the obfuscated crash reporting client (com.a.a.d), whose service is not served:
 * a(Throwable) writes the caught exception to android.util.Log under the tag "CrashReport".
 */
package com.a.a;

import android.util.Log;

public class d {
	public static void a(Throwable throwable) {
		Log.e("CrashReport", "caught exception", throwable);
	}
}
