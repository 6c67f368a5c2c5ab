package com.nornelix.main;

import android.util.Log;

/**
 * Debug timer: logs the milliseconds since startTimer. Before startTimer it counts from the class load.
 */
public class RequestTimer {

    private static final String TAG = "RequestTimer";
    private static volatile long sStart = System.currentTimeMillis();

    public static void startTimer() {
        sStart = System.currentTimeMillis();
    }

    public static void printTimer(String label) {
        Log.d(TAG, label + ": " + (System.currentTimeMillis() - sStart) + " ms");
    }

    public static void stopTimer(String label) {
        printTimer(label);
        sStart = System.currentTimeMillis();
    }
}
