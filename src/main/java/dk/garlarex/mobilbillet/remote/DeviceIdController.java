package dk.garlarex.mobilbillet.remote;

import android.content.Context;
import android.content.SharedPreferences;

import dk.garlarex.mobilbillet.utils.AppLog;

import java.io.IOException;

import retrofit2.Response;

/**
 * The id the server gave this device. It is asked for once, on first use, and then kept; the
 * network client is only reached then, so a controller can be built before the client exists.
 */
public class DeviceIdController {

    private static final String TAG = DeviceIdController.class.getSimpleName();
    private static final String SHARED_PREFERENCES_KEY = "device_id_controller";
    private static final String DEVICE_ID_KEY = "key.device_id";
    /**
     * Shared by every controller, so concurrent first uses ask the server only once.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final SharedPreferences preferences;

    public DeviceIdController(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The kept id; the first call blocks while the server is asked (DeviceIdInterceptor makes it
     * on a network thread with the app's first request). Null while the server cannot give one.
     */
    public String getPlain() {
        // The lock is held across the network call, so other callers wait and then read the stored
        // id instead of asking again.
        synchronized (LOCK) {
            String deviceId = preferences.getString(DEVICE_ID_KEY, null);
            if (deviceId == null) {
                try {
                    Response<DeviceId> response = NetworkClient.get(context).getVerificationAPI().deviceId().execute();
                    if (response.isSuccess() && response.body() != null && response.body().deviceId != null) {
                        deviceId = response.body().deviceId;
                        // commit() writes at once, so the id is kept before the lock is released.
                        preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit();
                    }
                } catch (IOException e) {
                    // Nothing is stored after a failure; the next call asks the server again.
                    AppLog.error(TAG, "Could not get a device id", e);
                }
            }
            return deviceId;
        }
    }

    /**
     * True when the given id is this device's, e.g. for a ticket bought on this device.
     */
    public boolean isValid(String deviceId) {
        // Null never matches. With no kept id this also asks the server, so it can block.
        return deviceId != null && deviceId.equals(getPlain());
    }
}
