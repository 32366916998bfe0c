package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, the starter of the crash-report kits: it only notes, in the Android log,
 * which kits were started.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static volatile boolean initialized;

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "Started " + kit.getClass().getSimpleName());
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
