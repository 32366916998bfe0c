package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: the push token of this install, made once and kept in the
 * app's private preferences. It is ready once a {@link FirebaseInstanceIdService} has been created.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new FirebaseInstanceId(context.getApplicationContext());
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseInstanceId is not initialized: no FirebaseInstanceIdService was created");
        }
        return instance;
    }

    public String getToken() {
        // Made at once here as a random UUID; Firebase's getToken may return null until its
        // servers have issued one.
        makeToken();
        return preferences.getString(TOKEN_KEY, null);
    }

    /**
     * Makes this install's token if it has none yet.
     *
     * @return true if the token was made now
     */
    synchronized boolean makeToken() {
        if (preferences.contains(TOKEN_KEY)) {
            return false;
        }
        preferences.edit().putString(TOKEN_KEY, UUID.randomUUID().toString()).commit();
        return true;
    }
}
