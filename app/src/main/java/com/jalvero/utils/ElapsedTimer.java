/*
 * Reports the milliseconds elapsed since construction, read from the monotonic clock that keeps
 * counting through deep sleep.
 */
package com.jalvero.utils;

import android.os.SystemClock;

/** Measures how long a screen is shown, from construction on. */
public class ElapsedTimer {

    private final long start = SystemClock.elapsedRealtime();

    /** Milliseconds since the timer was made. */
    public long getElapsed() {
        return SystemClock.elapsedRealtime() - start;
    }
}
