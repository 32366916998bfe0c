/*
 * Storage contract for password requirements: read the current ones, or replace them with new
 * ones.
 */
package dk.garlarex.mobilbillet.utils.password.requirements;

import dk.garlarex.mobilbillet.remote.PasswordRequirements;

public interface PasswordRequirementsRepository {

    PasswordRequirements getRequirements();

    void saveRequirements(PasswordRequirements requirements);
}
