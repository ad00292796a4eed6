/*
 * Keeps a single process-wide instance tied to one fixed private preferences file. The instance is
 * made lazily under a lock on the first request. clear() commits synchronously, so the wipe is on
 * disk when it returns.
 */
package com.jalvero.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the preferences of the current log-in session; clear() forgets them at log-out. */
public class SessionManager {

    private static SessionManager instance;
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        prefs = context.getSharedPreferences("YoSessionPreferences", Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        // The Context only matters on the first call; contexts passed after that are ignored.
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
