/*
 * Turns a CountryCode into the display string for its code.
 */
package dk.garlarex.mobilbillet.utils.country.code;

import android.support.annotation.NonNull;

public interface CountryCodeFormatter {
    @NonNull
    String format(@NonNull CountryCode countryCode);
}
