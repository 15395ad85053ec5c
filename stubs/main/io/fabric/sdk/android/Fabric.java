/*
 * Stand-in for Fabric, which no registry serves: it starts the crash reporting kit it is given,
 * which here only needs to exist.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
