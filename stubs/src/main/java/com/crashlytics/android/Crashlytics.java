/*
 * STAND-IN for Crashlytics crash reporting (com.crashlytics.android), whose service is not served.
 * It keeps start, which the watch app calls, and logException, which the phone app calls, and logs
 * both under the tag "Crashlytics"; nothing is installed or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "start " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "caught exception", throwable);
    }
}
