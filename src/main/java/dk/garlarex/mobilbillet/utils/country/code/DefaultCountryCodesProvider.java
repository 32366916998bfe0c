/*
 * Builds a CountryCode list from two parallel string arrays, pairing them by index. It serves that
 * list and finds an entry's index by a linear search on the code. fromDefault reads both arrays
 * from the app resources.
 */
package dk.garlarex.mobilbillet.utils.country.code;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import dk.garlarex.mobilbillet.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultCountryCodesProvider implements CountryCodesProvider {
    private final List<CountryCode> codes;

    public DefaultCountryCodesProvider(String[] countryNames, String[] countryCodes) {
        this.codes = new ArrayList<>();
        // The count follows countryCodes. countryNames must be at least as long or the indexing
        // throws, and any extra names are ignored.
        for (int i = 0; i < countryCodes.length; ++i) {
            codes.add(new CountryCode(countryNames[i], countryCodes[i]));
        }
    }

    public static DefaultCountryCodesProvider fromDefault(Resources resources) {
        String[] countryNames = resources.getStringArray(R.array.country_codes_full);
        String[] countryCodes = resources.getStringArray(R.array.country_code_numbers);
        return new DefaultCountryCodesProvider(countryNames, countryCodes);
    }

    @Override
    public @NonNull List<CountryCode> getCountryCodes() {
        // Returns the internal list itself, so changes made by callers affect later lookups.
        return codes;
    }

    @Override
    public int getCountryCodePosition(String code) {
        for (int i = 0; i < codes.size(); ++i) {
            // code must be non-null; when a code appears more than once, the first match wins.
            if (code.equals(codes.get(i).getCode())) {
                return i;
            }
        }
        // An unknown code, or an empty list, falls back to position 0, the first entry's position.
        return 0;
    }
}
