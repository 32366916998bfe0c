/*
 * Callback that receives the list position at which the country code changed.
 */
package dk.garlarex.mobilbillet.utils.country.code;

public interface CountryCodeChangeListener {
    void onCountryCodeChanged(int position);
}
