/*
 * Stores the required password length under one key in private shared preferences, and returns a
 * default length of 4 when nothing has been saved yet.
 */
package dk.garlarex.mobilbillet.utils.password.requirements;

import android.content.Context;
import android.content.SharedPreferences;

import dk.garlarex.mobilbillet.remote.PasswordRequirements;

public class PasswordRequirementsPrefsRepository implements PasswordRequirementsRepository {

    private static final int DEFAULT_LENGTH = 4;
    private static final String PREFS = "requiremenst_prefs";
    private static final String LENGTH_KEY = "requiremenst_length";

    private SharedPreferences preferences;

    public PasswordRequirementsPrefsRepository(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public PasswordRequirements getRequirements() {
        // Only the length is persisted, so before any save the returned requirements have length
        // 4.
        return new PasswordRequirements(preferences.getInt(LENGTH_KEY, DEFAULT_LENGTH));
    }

    @Override
    public void saveRequirements(PasswordRequirements requirements) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getRequirements already sees the new length.
        preferences.edit()
                .putInt(LENGTH_KEY, requirements.getLength())
                .apply();
    }
}
