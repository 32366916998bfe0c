/*
 * Immutable holder for one password length value read from the config endpoint.
 */
package dk.garlarex.mobilbillet.remote;

public class PasswordRequirements {
    private final int length;

    public PasswordRequirements(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
