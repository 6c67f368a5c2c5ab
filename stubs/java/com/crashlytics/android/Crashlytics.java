package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service, which is not to be had here: a reported exception is
 * written to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
