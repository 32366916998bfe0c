/*
 * Stores one value as JSON under preferencesKey, in a SharedPreferences file with that same name,
 * and publishes it through BaseObservable. put writes with apply and notifies subscribers. get
 * parses the stored string and falls back to defaultValue when it is absent, null or unparsable.
 * subscribe first calls the new action synchronously with the current value, then registers it for
 * later changes. remove deletes the string without notifying anyone.
 */
package dk.garlarex.mobilbillet.utils.rxmini.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.utils.rxmini.BaseObservable;

import rx.Subscription;
import rx.functions.Action1;

public class SingleObjectStorage<T> extends BaseObservable<T> {

    private final String preferencesKey;
    private final Class<T> clazz;

    private final Gson gson = ModelsUtils.get();
    private final T defaultValue;
    private final SharedPreferences preferences;

    public  SingleObjectStorage(Context context, String preferencesKey, Class<T> clazz, T defaultValue) {
        this.clazz = clazz;
        this.preferencesKey = preferencesKey;
        this.defaultValue = defaultValue;
        this.preferences = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
    }

    public void put(T value) {
        preferences.edit().putString(preferencesKey, gson.toJson(value)).apply();
        changeInternal(value);
    }

    public void remove() {
        preferences.edit().remove(preferencesKey).apply();
    }

    public T get() {
        T result = null;
        if (preferences.contains(preferencesKey)) {
            try {
                result = gson.fromJson(preferences.getString(preferencesKey, null), clazz);
            } catch (JsonParseException e) {
                // An unparsable string is overwritten with the JSON form of null and subscribers
                // are notified with null; this call then returns defaultValue.
                put(null);
            }
        }

        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    @Override
    public Subscription subscribe(Action1<T> action1) {
        action1.call(get());
        return super.subscribe(action1);
    }
}
