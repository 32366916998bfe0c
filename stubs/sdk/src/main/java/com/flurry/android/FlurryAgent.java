package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent: the sessions it is told of are written to the Android
 * log, unless its logging was turned off.
 */
public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static volatile boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        // Nothing is sent here; Flurry's agent would start reporting sessions to its servers after
        // init.
        log("init with API key " + apiKey);
    }

    public static void onStartSession(Context context) {
        log("onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context.getClass().getSimpleName());
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
