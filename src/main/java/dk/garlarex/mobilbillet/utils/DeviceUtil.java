/*
 * Builds a multi-line text report of the device's OS, build and hardware fields plus the
 * configuration's smallest screen width. AppLog attaches it to Crashlytics reports. Any exception
 * while building it yields the placeholder "[no Device Info]" instead.
 */
package dk.garlarex.mobilbillet.utils;

import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;

public final class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    private DeviceUtil() {
    }

    public static String getDeviceInfo(@NonNull Configuration configuration) {
        String deviceInfo;
        try {
            // The shorter screen side in dp; a value of 360 appears in the report as "360dp".
            int screenWidth = configuration.smallestScreenWidthDp;
            // Each entry reads " Label: value" and ends in a newline, except the last. The OS
            // version comes from the JVM's os.version property, followed by the incremental build
            // in parentheses.
            deviceInfo =
                    "Device Info:\n"
                            + " OS Version: " + System.getProperty("os.version") + "("
                            + Build.VERSION.INCREMENTAL + ")\n"
                            + " OS API Level: " + Build.VERSION.SDK_INT + "\n"
                            + " Device: " + Build.DEVICE + "\n"
                            + " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")\n"
                            + " SmallestScreenWidth: " + screenWidth + "dp\n"
                            + " RELEASE: " + Build.VERSION.RELEASE + "\n"
                            + " BRAND: " + Build.BRAND + "\n"
                            + " DISPLAY: " + Build.DISPLAY + "\n"
                            + " CPU_ABI: " + Build.CPU_ABI + "\n"
                            + " CPU_ABI2: " + Build.CPU_ABI2 + "\n"
                            + " UNKNOWN: unknown" + "\n"
                            + " HARDWARE: " + Build.HARDWARE + "\n"
                            + " Build ID: " + Build.ID + "\n"
                            + " MANUFACTURER: " + Build.MANUFACTURER + "\n"
                            + " SERIAL: " + Build.SERIAL + "\n"
                            + " USER: " + Build.USER + "\n"
                            + " HOST: " + Build.HOST;

            // The report also goes to logcat, which AppLog does only on builds that are not live.
            AppLog.info(TAG + " | Device Info > ", deviceInfo);
        } catch (Exception e) {
            AppLog.error(TAG, "Error getting Device INFO", e);
            deviceInfo = "[no Device Info]";
        }

        return deviceInfo;
    }
}
