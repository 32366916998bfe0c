package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-report service: what the app hands it is written to the
 * Android log.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        // Only written to logcat here; Crashlytics' own log keeps the line for the next crash
        // report instead.
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier = " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "User email = " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "User name = " + name);
    }
}
