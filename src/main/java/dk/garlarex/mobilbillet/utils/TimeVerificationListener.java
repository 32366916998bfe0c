/*
 * Callback told the new state whenever time verification changes.
 */
package dk.garlarex.mobilbillet.utils;

public interface TimeVerificationListener {
    void onVerificationChanged(boolean isVerified);
}
