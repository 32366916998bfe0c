package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' LocationListener: receives the fixes of a location request.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
