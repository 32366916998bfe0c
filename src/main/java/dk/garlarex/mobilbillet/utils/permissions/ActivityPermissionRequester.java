/*
 * Carries out permission checks, requests and rationale queries against an Activity through
 * ActivityCompat, so the controller can work with activities and fragments alike.
 */
package dk.garlarex.mobilbillet.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class ActivityPermissionRequester implements PermissionRequester {

    private final Activity activity;

    public ActivityPermissionRequester(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean checkSelfPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermission(@NonNull String[] permissions, int requestCode) {
        // The result arrives in the activity's onRequestPermissionsResult, which has to pass it on
        // to PermissionController.onRequestPermissionsResult for listeners to be called.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
