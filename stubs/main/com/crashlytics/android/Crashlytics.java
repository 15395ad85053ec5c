/*
 * Stand-in for Crashlytics crash reporting, which no registry serves: it writes each reported
 * throwable to the log instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported: " + throwable, throwable);
    }
}
