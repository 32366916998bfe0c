/*
 * Base for fetchers that run the Call from doCall and store each successful body as a serialized
 * string in SharedPreferences. When the call fails with an IOException, the fetcher falls back to
 * that stored copy. Subclasses supply only doCall. CacheParams names the preferences file and key
 * and the class to deserialize into. With null CacheParams nothing is stored, and getCachedValue
 * returns null.
 */
package dk.garlarex.mobilbillet.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetrofitFetcher<T> implements IFetcher<T> {

    private static final String TAG = RetrofitFetcher.class.getSimpleName();

    private final CacheParams<T> mCacheParams;

    public static class CacheParams<T> {

        public final Class<T> clazz;
        public final String preferencesKey;

        public CacheParams(Class<T> clazz, String preferencesKey) {
            this.clazz = clazz;
            this.preferencesKey = preferencesKey;
        }

        /**
         * The raw Class parameter lets a caller pass a class that is not checked against T, so a
         * mismatch surfaces only later, at deserialization.
         */
        public static <T> CacheParams<T> createUnsafe(Class clazz, String preferencesKey) {
            return new CacheParams<>(clazz, preferencesKey);
        }
    }

    public RetrofitFetcher(CacheParams<T> cacheParams) {
        this.mCacheParams = cacheParams;
    }

    private SharedPreferences getPreferences(CacheParams<T> cacheParams) {
        // The preferences file name and the entry key are both preferencesKey, so each cache has
        // its own file with one entry.
        return MBApp.get().getSharedPreferences(cacheParams.preferencesKey, Context.MODE_PRIVATE);
    }

    protected boolean hasCachedValue() {
        return mCacheParams != null && getPreferences(mCacheParams).contains(mCacheParams.preferencesKey);
    }

    @Override
    public void clearCache() {
        if (mCacheParams != null) {
            // Clearing the whole file removes only this fetcher's entry, because the file holds
            // nothing else.
            getPreferences(mCacheParams).edit().clear().apply();
        }
    }

    @Override
    public T getCachedValue() {
        return mCacheParams == null ? null : ModelsUtils.deserialize(getPreferences(mCacheParams)
                .getString(mCacheParams.preferencesKey, ""), mCacheParams.clazz);
    }

    protected void saveToCache(T fetchedBody) {
        if (mCacheParams != null) {
            getPreferences(mCacheParams).edit()
                    .putString(mCacheParams.preferencesKey, ModelsUtils.serialize(fetchedBody))
                    .apply();
        }
    }

    @Override
    public void fetch(Context context, final IFetcher.Listener<T> callback) {
        doCall(context).enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // The body is cached before the listener runs. apply() updates the in-memory
                // preferences at once, so a listener that calls getCachedValue already sees the
                // new value.
                if (response.isSuccess()) {
                    AppLog.debug(TAG, "response = " + new Gson().toJson(response.body()));
                    saveToCache(response.body());
                    callback.onFetchSuccess(response.body());
                } else {
                    callback.onFetchError(NetworkingError.from(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // On network failure fall back to the cached value when one exists
                if (t instanceof IOException && hasCachedValue()) {
                    callback.onFetchSuccess(getCachedValue());
                } else {
                    // Other throwable types, and IO failures with nothing cached, are reported as
                    // NetworkingError.IOException through from(Throwable).
                    callback.onFetchError(NetworkingError.from(t));
                }
            }
        });
    }

    /**
     * Must return a Call that has not yet run, because a Retrofit Call can be enqueued only once
     * and fetch enqueues it every time.
     */
    protected abstract Call<T> doCall(Context context);

}
