/*
 * Immutable pair of a display name and a code string; the formatter puts a plus sign in front of
 * the code when it is shown.
 */
package dk.garlarex.mobilbillet.utils.country.code;

public class CountryCode {
    private final String countryName;
    private final String countryCode;

    public CountryCode(String countryName, String countryCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getName() {
        return countryName;
    }

    public String getCode() {
        return countryCode;
    }
}
