/*
 * Contract for loading password requirements asynchronously and delivering the result to a
 * listener that may be null.
 */
package dk.garlarex.mobilbillet.utils.password.requirements;

import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.remote.PasswordRequirements;

public interface PasswordRequirementsLoader {

    void loadPasswordRequirements(@Nullable Listener listener);

    interface Listener {

        void onRequirementsLoaded(PasswordRequirements requirements);
    }
}
