package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's instance id service: when started, it makes the install's push token if
 * there is none yet and then tells the app through {@link #onTokenRefresh()}.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only for the first token here; Firebase also calls onTokenRefresh whenever the token
        // changes.
        if (FirebaseInstanceId.getInstance().makeToken()) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
