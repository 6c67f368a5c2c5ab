package com.nornelix.main;

import android.app.Application;
import android.util.Log;

/**
 * The application. Screen views are logged through analyticsLogView; no analytics service is reached
 * from here, the view is written to the log.
 */
public class NornelixApp extends Application {

    private static final String TAG = "NornelixApp";

    public static void analyticsLogView(String screen, String id) {
        Log.i(TAG, "view " + screen + (id == null ? "" : " " + id));
    }
}
