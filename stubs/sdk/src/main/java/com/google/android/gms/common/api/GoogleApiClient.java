/*
 * Client whose connect() posts to the main looper, then marks itself connected and calls each
 * registered onConnected with a null hint; disconnect() runs, then clears, the runnables added
 * through addOnDisconnect.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleApiClient: the services it was built with are on the device
 * itself, so connect() succeeds at once and reports onConnected on the main looper. Disconnecting
 * ends what was requested through it.
 */
public class GoogleApiClient {

    private final Context context;
    private final Set<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        connectionCallbacks = builder.connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        List<Runnable> ending = new ArrayList<>(onDisconnect);
        onDisconnect.clear();
        for (Runnable runnable : ending) {
            runnable.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public ConnectionResult getConnectionResult(Api api) {
        if (!apis.contains(api)) {
            throw new IllegalArgumentException("The client was not built with the API " + api);
        }
        return new ConnectionResult(connected);
    }

    /** Has the runnable run when the client disconnects, to end a request made through it. */
    public void addOnDisconnect(Runnable runnable) {
        onDisconnect.add(runnable);
    }

    public void removeOnDisconnect(Runnable runnable) {
        onDisconnect.remove(runnable);
    }

    /**
     * This stub never calls onConnectionSuspended, unlike Play services, which calls it when the
     * service connection is lost.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
