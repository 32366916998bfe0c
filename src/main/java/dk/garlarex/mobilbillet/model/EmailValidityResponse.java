/*
 * Read-only reply to an email validity check; valid is false when unset.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class EmailValidityResponse {

    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
