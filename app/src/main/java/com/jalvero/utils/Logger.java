/*
 * Gates debug output on a static flag; checkEnabled only reports whether the build is debuggable,
 * so callers must set enabled themselves.
 */
package com.jalvero.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/** Debug logging, on only in a debuggable build. */
public class Logger {

    public static boolean enabled;

    public static boolean checkEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
