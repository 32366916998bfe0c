/*
 * Supplies the list of country codes and finds an entry's index by its code string.
 */
package dk.garlarex.mobilbillet.utils.country.code;

import android.support.annotation.NonNull;

import java.util.List;

public interface CountryCodesProvider {
    @NonNull
    List<CountryCode> getCountryCodes();

    int getCountryCodePosition(String code);
}
