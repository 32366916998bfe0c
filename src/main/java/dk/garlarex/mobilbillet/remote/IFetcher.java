package dk.garlarex.mobilbillet.remote;

import android.content.Context;

/**
 * Fetches one kind of data from the server and keeps the last fetched value.
 */
public interface IFetcher<T> {

    void fetch(Context context, Listener<T> listener);

    /**
     * Null until a fetch has succeeded or after clearCache; containsData tells which.
     */
    T getCachedValue();

    /**
     * True while a value from an earlier fetch is kept and getCachedValue returns it.
     */
    boolean containsData();

    void clearCache();

    interface Listener<T> {

        void onFetchSuccess(T value);

        void onFetchError(NetworkingError networkingError);
    }
}
