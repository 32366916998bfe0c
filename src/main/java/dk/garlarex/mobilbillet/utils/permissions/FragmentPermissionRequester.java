/*
 * Carries out permission checks, requests and rationale queries for a support Fragment, using the
 * fragment's own context and request methods.
 */
package dk.garlarex.mobilbillet.utils.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class FragmentPermissionRequester implements PermissionRequester {

    private final Fragment fragment;

    public FragmentPermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean checkSelfPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermission(@NonNull String[] permissions, int requestCode) {
        // Requesting through the fragment routes the result to the fragment's
        // onRequestPermissionsResult, which must forward it to the controller.
        fragment.requestPermissions(permissions, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
