/*
 * Persists whether the explanation has been seen, as one boolean in a private preferences file.
 * The flag reads false until setSeen writes a value.
 */
package dk.garlarex.mobilbillet.ticket.preview.explanation;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores value in {@link SharedPreferences} */
public class DefaultExplanationStateProvider implements ExplanationStateProvider {

    private static final String TUTORIAL_STATE_PREFS = "tutorial_state_prefs";

    private static final boolean DEFAULT_VALUE = false;
    private static final String IS_SEEN_KEY = "is_tutorial_seen";

    private final SharedPreferences preferences;

    public DefaultExplanationStateProvider(Context context) {
        // Every instance opens the same named file, so all instances share one flag.
        preferences = context.getSharedPreferences(TUTORIAL_STATE_PREFS, Context.MODE_PRIVATE);
    }

    @Override public void setSeen(boolean isSeen) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // isSeen called right after already returns the new value.
        preferences.edit().putBoolean(IS_SEEN_KEY, isSeen).apply();
    }

    @Override public boolean isSeen() {
        return preferences.getBoolean(IS_SEEN_KEY, DEFAULT_VALUE);
    }
}
