package dk.garlarex.mobilbillet.utils;

import android.Manifest;
import android.support.annotation.NonNull;

import dk.garlarex.mobilbillet.R;

/**
 * Maps permissions to their descriptive string resources
 */
public final class PermissionUtils {

    private PermissionUtils() {
        // Only static utility functions
    }

    /**
     * @param permission An Android permission name
     * @return String resource describing the permission
     */
    public static int extractPermissionResource(@NonNull String permission) {

        // Both storage permissions share one description.
        switch (permission) {

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.permission_storage;

            case Manifest.permission.CAMERA:
                return R.string.permission_camera;

            // Any permission not listed falls back to the generic text instead of failing.
            default:
                return R.string.permission_unknown;
        }
    }
}
