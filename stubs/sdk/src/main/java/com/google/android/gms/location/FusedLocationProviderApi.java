/*
 * Serves a request from the platform LocationManager: it registers with every enabled provider
 * except passive, and except GPS unless accuracy is high. It posts the newest last known fix to
 * the looper and stops after numUpdates fixes or on disconnect.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' fused location provider: hands on what the device's
 * {@link LocationManager} knows. A request first gets the newest last known fix, then the fixes
 * the providers report, until it has had its number of updates or its client disconnects.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener, Looper looper) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        new Request(client, locationManager, request, listener, looper).start();
    }

    private static class Request implements android.location.LocationListener, Runnable {
        private final GoogleApiClient client;
        private final LocationManager locationManager;
        private final LocationListener listener;
        private final Looper looper;
        private final boolean highAccuracy;
        private int updatesLeft;
        private boolean ended;

        Request(GoogleApiClient client, LocationManager locationManager, LocationRequest request,
                LocationListener listener, Looper looper) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
            this.looper = looper;
            this.highAccuracy = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
            this.updatesLeft = request.getNumUpdates();
        }

        void start() {
            client.addOnDisconnect(this);
            List<String> providers = providers();
            for (String provider : providers) {
                // A minimum time of 0 and a distance of 0 ask for every fix a provider gives,
                // since this stub's request has no interval, unlike the fused provider, which
                // paces updates by the request's interval.
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, looper);
            }
            Location lastKnown = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
            if (lastKnown != null) {
                final Location known = lastKnown;
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onLocationChanged(known);
                    }
                });
            }
        }

        /** The enabled providers; the GPS only for a high-accuracy request. */
        private List<String> providers() {
            List<String> providers = new ArrayList<>();
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                        || (!highAccuracy && LocationManager.GPS_PROVIDER.equals(provider))) {
                    continue;
                }
                providers.add(provider);
            }
            return providers;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (ended) {
                return;
            }
            if (--updatesLeft <= 0) {
                run();
                client.removeOnDisconnect(this);
            }
            listener.onLocationChanged(location);
        }

        /** Ends the request. */
        @Override
        public void run() {
            ended = true;
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
