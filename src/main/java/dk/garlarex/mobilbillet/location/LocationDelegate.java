/*
 * Gets one high-accuracy location fix through the fused location provider, handling the
 * ACCESS_FINE_LOCATION runtime permission for either a Fragment or an Activity host. A private
 * ContextWrapper hides which host is in use, so the permission, rationale and snackbar code runs
 * the same way for both. start() connects at once when permission is held, shows a rationale
 * snackbar when the platform asks for one, or requests the permission directly. The host must pass
 * its permission results to onRequestPermissionsResult and call stop() to disconnect. Once
 * connected, an internal listener asks for a single update, hands the fix to the caller's listener
 * and disconnects the client.
 */
package dk.garlarex.mobilbillet.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.AppLog;

public class LocationDelegate {
    private static final String TAG = LocationDelegate.class.getSimpleName();
    /**
     * Chosen by the constructor in use, then used for every context, view and permission call.
     */
    private final ContextWrapper contextWrapper;
    /**
     * Sent with each permission request and matched in onRequestPermissionsResult, so results for
     * the host's other requests are not claimed.
     */
    private final int permissionRequestCode;
    /**
     * Caller's listener; it is called from the internal listener on the main looper, one fix per
     * connection.
     */
    private final LocationListener locationListener;
    /**
     * Null until permission is granted; a new client is built and connected each time
     * locationPermissionGranted runs.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created in onConnected and cleared in stop().
     */
    private LocationListener internalLocationListener;

    public LocationDelegate(Fragment fragment, int permissionRequestCode, LocationListener locationListener) {
        this.contextWrapper = new FragmentContextWrapper(fragment);
        this.permissionRequestCode = permissionRequestCode;
        this.locationListener = locationListener;
    }

    public LocationDelegate(Activity activity, int permissionRequestCode, LocationListener locationListener) {
        this.contextWrapper = new ActivityContextWrapper(activity);
        this.permissionRequestCode = permissionRequestCode;
        this.locationListener = locationListener;
    }

    // Lifecycle methods -----------------------------------------------------
    public void start() {
        // Already granted: skip any prompt and connect straight away.
        if (checkLocationPermission()) {
            locationPermissionGranted();
        } else if (contextWrapper.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionSnackbar();
        } else {
            requestLocationPermission();
        }
    }

    public void stop() {
        // Null when permission was never granted, since the client is only built after a grant.
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }
        internalLocationListener = null;
    }

    // Permission methods ----------------------------------------------------
    public boolean checkLocationPermission() {
        // True only for PERMISSION_GRANTED; a denied permission reads as false.
        return ContextCompat.checkSelfPermission(contextWrapper.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionSnackbar() {
        // The snackbar anchors to the host's root view; tapping its action starts the same request
        // as the direct path.
        Snackbar.make(contextWrapper.getRootView(), R.string.permission_explanation, Snackbar.LENGTH_LONG)
                .setAction(R.string.permission_explanation_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestLocationPermission();
                    }
                }).show();
    }

    private void requestLocationPermission() {
        // A single permission is asked for, so onRequestPermissionsResult only inspects
        // grantResults[0].
        contextWrapper.requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, permissionRequestCode);
    }

    // Permission result methods ---------------------------------------------
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request code that belongs to the host falls through to false, so the host can handle
        // it itself.
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array, as after an interrupted request, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted();
                return true;
            }
        }
        // False also when this delegate's request was denied; nothing is connected in that case.
        return false;
    }

    private void locationPermissionGranted() {
        // Checked again because this method is also reached from the permission-result path.
        if (checkLocationPermission()) {
            googleApiClient = new GoogleApiClient.Builder(contextWrapper.getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            // Connecting is asynchronous, so the permission is checked again
                            // before location updates are requested.
                            if (checkLocationPermission()) {
                                ConnectionResult stateResult = googleApiClient.getConnectionResult(LocationServices.API);
                                // Requires that the location API itself connected, not only that
                                // the client reports connected.
                                if (stateResult.isSuccess() && googleApiClient.isConnected()) {
                                    AppLog.debug(TAG, "FusedLocationApi.requestLocationUpdates()");
                                    internalLocationListener = new LocationListener() {
                                        @Override
                                        public void onLocationChanged(Location location) {
                                            AppLog.debug(TAG, "onLocationChanged(" + location + ")");
                                            locationListener.onLocationChanged(location);
                                            // Disconnecting after the first fix releases the
                                            // client; together with setNumUpdates(1) only one
                                            // location is delivered.
                                            googleApiClient.disconnect();
                                        }
                                    };
                                    // High accuracy, a single update, with callbacks on the main
                                    // looper so the caller's listener runs on the UI thread.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                            LocationRequest.create()
                                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                                    .setNumUpdates(1),
                                            internalLocationListener, Looper.getMainLooper());
                                } else {
                                    // No location request is made on this branch, so the caller's
                                    // listener is not called.
                                    AppLog.error(TAG, "FusedLocationApi.getLastLocation(googleApiClient) == null");
                                }
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // Only logged; nothing here reconnects or tells the caller.
                            AppLog.error(TAG, "onConnectionSuspended(" + i + ")");
                        }
                    }).build();
            // Returns at once; onConnected above carries on the work once the connection is up.
            googleApiClient.connect();
        }
    }

    /**
     * The four host operations the delegate needs, implemented once for fragments and once for
     * activities.
     */
    private interface ContextWrapper {

        Context getContext();

        View getRootView();

        void requestPermissions(String[] permission, int requestCode);

        boolean shouldShowRequestPermissionRationale(String permission);
    }

    private class FragmentContextWrapper implements ContextWrapper {
        private final Fragment fragment;

        public FragmentContextWrapper(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Context getContext() {
            return fragment.getContext();
        }

        @Override
        public View getRootView() {
            return fragment.getView();
        }

        @Override
        public void requestPermissions(String[] permission, int requestCode) {
            // A detached fragment cannot ask for permissions, so the request is skipped and no
            // result will come back.
            if (!fragment.isDetached()) {
                fragment.requestPermissions(permission, requestCode);
            }
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(String permission) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }
    }

    private static class ActivityContextWrapper implements ContextWrapper {
        private final Activity activity;

        public ActivityContextWrapper(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public View getRootView() {
            // The activity's content root serves as the snackbar anchor.
            return activity.findViewById(android.R.id.content);
        }

        @Override
        public void requestPermissions(String[] permission, int requestCode) {
            // Through ActivityCompat the result comes back to the activity's
            // onRequestPermissionsResult, which must pass it on.
            ActivityCompat.requestPermissions(activity, permission, requestCode);
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(String permission) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }
}
