/*
 * Wraps the code in parentheses, with a leading plus and padding spaces, so code "1" becomes "( +1
 * )". The name is not used.
 */
package dk.garlarex.mobilbillet.utils.country.code;

import android.support.annotation.NonNull;

public class DefaultCountryCodeFormatter implements CountryCodeFormatter {
    @NonNull
    @Override
    public String format(@NonNull CountryCode countryCode) {
        StringBuilder builder = new StringBuilder()
                .append("( +")
                .append(countryCode.getCode())
                .append(" )");
        return new String(builder);
    }
}
