/*
 * Turns a runtime permission request into listener calls. requestPermission either answers at once
 * or stores the listener under the request code and asks the requester. The host must then pass
 * the system result to onRequestPermissionsResult, which reports each permission and forgets the
 * code.
 */
package dk.garlarex.mobilbillet.utils.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultPermissionController implements PermissionController {

    /**
     * Holds one listener per request code, so reusing a code while a request is pending replaces
     * the earlier listener.
     */
    private final ConcurrentMap<Integer, PermissionListener> requests = new ConcurrentHashMap<>();
    private final PermissionRequester requester;

    public DefaultPermissionController(@NonNull PermissionRequester requester) {
        this.requester = requester;
    }

    @Override
    public boolean hasPermission(@NonNull String permission) {
        return requester.checkSelfPermission(permission);
    }

    @Override
    public void requestPermission(@NonNull String permission, int requestCode, boolean force, PermissionListener listener) {
        if (hasPermission(permission)) {
            listener.onPermissionGranted(permission);
        } else if (!force && shouldExplain(permission)) {
            listener.onRationaleRequest(permission);
        } else {
            requests.put(requestCode, listener);
            requester.requestPermission(new String[]{permission}, requestCode);
        }
    }

    private boolean shouldExplain(@NonNull String permission) {
        return requester.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            PermissionListener listener = requests.get(requestCode);

            if (listener == null) {
                continue;
            }

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionGranted(permission);
            } else if (shouldExplain(permission)) {
                listener.onPermissionDenied(permission);
            } else {
                listener.onPermissionRequestFailed(permission);
            }
        }
        // The code is removed after the loop, so an empty permissions array, as with a cancelled
        // request, just drops the listener without any callback.
        requests.remove(requestCode);
    }
}
