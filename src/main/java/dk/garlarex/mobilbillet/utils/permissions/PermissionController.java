/*
 * Contract for checking and requesting a runtime permission. The outcome arrives later through
 * onRequestPermissionsResult and is reported through one of four listener callbacks.
 */
package dk.garlarex.mobilbillet.utils.permissions;

import android.support.annotation.NonNull;

public interface PermissionController {

    boolean hasPermission(@NonNull String permission);

    void requestPermission(@NonNull String permission, int requestCode, boolean force, PermissionListener listener);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    interface PermissionListener {

        void onPermissionGranted(String permission);

        void onRationaleRequest(String permission);

        void onPermissionDenied(String permission);

        void onPermissionRequestFailed(String permission);
    }
}
