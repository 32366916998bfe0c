package dk.garlarex.mobilbillet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers for the network state and for closing streams.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * True while the device has a connected network.
     */
    public static boolean isNetworkConnected(Context context) {
        // Needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives false; connected does not mean the internet is reachable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Closes the stream, if any, and only logs a failure.
     */
    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Logged, never thrown, so a caller closing in a finally block keeps its own
                // exception.
                AppLog.error(TAG, "Could not close", e);
            }
        }
    }
}
