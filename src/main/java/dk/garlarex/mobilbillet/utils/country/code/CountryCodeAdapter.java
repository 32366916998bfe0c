/*
 * Binds CountryCode entries to rows of the country_code_item layout. getView reuses a recycled row
 * when one is passed in, otherwise inflates a new one. It then sets the name text to the entry's
 * name and the code text to the output of DefaultCountryCodeFormatter.
 */
package dk.garlarex.mobilbillet.utils.country.code;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<CountryCode> {
    private static final int COUNTRY_CODE_LAYOUT = R.layout.country_code_item;
    /**
     * Fixed to the default formatter, so every row shows its code as "( +code )".
     */
    private final CountryCodeFormatter formatter;

    public CountryCodeAdapter(@NonNull Context context, @NonNull List<CountryCode> countryCodes) {
        super(context, COUNTRY_CODE_LAYOUT, countryCodes);
        formatter = new DefaultCountryCodeFormatter();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            // attachToRoot is false because the adapter's parent view attaches the returned row
            // itself.
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(COUNTRY_CODE_LAYOUT, parent, false);
        }
        CountryCode countryCode = getItem(position);
        // If the item is null, a recycled row keeps the text it had before.
        if (countryCode != null) {
            String code = formatter.format(countryCode);
            TextView countryCodeTextView = (TextView) rowView.findViewById(R.id.nameTextView);
            countryCodeTextView.setText(countryCode.getName());
            TextView countryCodeNumbersTextView = (TextView) rowView.findViewById(R.id.codeTextView);
            countryCodeNumbersTextView.setText(code);
        }

        return rowView;
    }
}
