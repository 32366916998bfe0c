/*
 * Central logging helper. The logcat methods print only when the app is not live, while crash
 * reports, the screen name and user details go to Crashlytics without that check. logToFile writes
 * an exception's message to a timestamped text file on external storage when write permission is
 * granted. Without the permission it shows a toast instead.
 */
package dk.garlarex.mobilbillet.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.CustomerModel;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppLog {

    private final static String TAG = AppLog.class.getSimpleName();

    private AppLog() {

    }

    /**
     * The four logcat methods below check this on every call and stay silent whenever MBApp
     * reports a live build.
     */
    private static boolean showLogs() {
        return !MBApp.get().isLive();
    }

    public static void info(String tag, String message) {
        if (showLogs()) {
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (showLogs()) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable exception) {
        if (showLogs()) {
            Log.e(tag, message, exception);
        }

    }

    public static void error(String tag, String message) {
        if (showLogs()) {
            Log.e(tag, message);
        }
    }

    /**
     * Only the simple class name is recorded; for example, passing a SingleTicketPreviewActivity
     * stores "SingleTicketPreviewActivity". Nothing is set until Fabric is initialized.
     */
    public static void setScreenKey(Object object) {
        if (Fabric.isInitialized()) {
            Crashlytics.setString("Screen", object.getClass().getSimpleName());
        }
    }

    public static void logToFile(final Exception e) {

        Context context = MBApp.get();
        // Without the permission nothing is written, and the toast names the storage permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            String sdCardPath = Environment.getExternalStorageDirectory().toString();
            File folder = new File(sdCardPath + "/GarlarexLogs");
            folder.mkdirs();
            // The time is written with dots instead of colons and is precise only to the second. A
            // second file in the same second replaces the first through the delete below.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
            String sdCardFileName = "Network log " + dateFormat.format(new Date()) + ".txt";
            File file = new File(folder, sdCardFileName);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream os = null;
            try {
                // Only the exception's message is written, not its stack trace.
                os = new FileOutputStream(file);
                // An exception without a message is written as "null".
                os.write(String.valueOf(e.getMessage()).getBytes());

                os.flush();
                os.close();

                AppLog.info(TAG, "Wrote error to file: " + sdCardFileName);
            } catch (IOException e1) {
                AppLog.error(TAG, "Could not write to file", e1);
            } finally {
                // closeSilently runs on every path, so the stream is released even when write or
                // flush throws.
                Utils.closeSilently(os);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_permission_format, context.getString(R.string.permission_storage)), Toast.LENGTH_LONG).show();
        }
    }

    public static void logToCrashlytics(Throwable throwable) {
        // A timestamp key is set before the exception is sent, so the report carries the moment it
        // was logged.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        Crashlytics.setString("Timestamp", dateFormat.format(new Date()));
        Crashlytics.logException(throwable);
    }

    /**
     * When a profile exists, the user's email is attached, the phone number is attached as the
     * user name, and a fixed placeholder serves as the identifier. Device info is attached in
     * every case.
     */
    public static void logUserToCrashlytics(@NonNull AccountManager accountManager, @NonNull Configuration configuration) {
        final CustomerModel customer = accountManager.getProfile();
        if (customer != null) {
            Crashlytics.setUserIdentifier("[no id]");
            Crashlytics.setUserEmail(customer.getEmail());
            Crashlytics.setUserName(customer.getPhoneNumber());
        }
        Crashlytics.setString("Device-Info", DeviceUtil.getDeviceInfo(configuration));
    }

}
