package dk.garlarex.mobilbillet.utils.date;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.garlarex.mobilbillet.MBApp;

import java.util.TimeZone;

/**
 * Broadcast receiver that resets the TimeZone default
 * to the timezone set in MBApp
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Sets the JVM default zone back to the app zone every time the device zone changes, so
        // default-zone date maths stays in the app zone.
        TimeZone.setDefault(MBApp.defaultTimeZone);
    }
}
