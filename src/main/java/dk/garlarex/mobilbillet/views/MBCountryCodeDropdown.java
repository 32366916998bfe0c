/*
 * Country code picker: a FrameLayout inflated from country_code_drop_down that shows the selected
 * country's name and formatted code, and opens a modal ListPopupWindow anchored to itself when
 * clicked. The choice is kept only as selectedPosition, an index into the adapter that setItems
 * builds. Picking an entry updates the texts, closes the popup and informs the listener. The
 * position survives recreation through a Bundle that wraps the superclass state.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.country.code.CountryCode;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodeAdapter;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodeFormatter;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodeFormatter;

import java.util.List;

public class MBCountryCodeDropdown extends FrameLayout {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String KEY_SUPER_STATE = "key.super.state";
    private static final String KEY_SELECTED_POS = "key.selected.pos";

    private MBTextView nameTextView;
    private MBTextView codeTextView;
    private View dropDownButton;
    private ListPopupWindow dropdownPopup;

    private ListAdapter dropdownAdapter;

    /**
     * Not bounded by the adapter: it may point past the end of the items, in which case the texts
     * show item 0 while this value stays unchanged.
     */
    private int selectedPosition = 0;

    /**
     * Turns a CountryCode into the text shown in codeTextView.
     */
    private CountryCodeFormatter formatter;

    private OnDropdownItemSelectedListener listener;

    public MBCountryCodeDropdown(Context context) {
        super(context);
        initInternal();
    }

    public MBCountryCodeDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternal();
    }

    public MBCountryCodeDropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInternal();
    }

    /**
     * Besides the superclass state, this greys both texts and hides the arrow when disabled, and
     * restores them when enabled. A disabled view delivers no clicks, so the popup can't be opened
     * then.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int color = enabled ?
                ContextCompat.getColor(getContext(), R.color.primary_text_color) :
                ContextCompat.getColor(getContext(), R.color.disabled_text_color);

        nameTextView.setTextColor(color);
        codeTextView.setTextColor(color);
        dropDownButton.setVisibility(enabled ? VISIBLE : GONE);

    }

    /**
     * Must run from every constructor, since the other methods use the views, formatter and popup
     * created here. The click listener reads dropdownPopup only when clicked, so creating the
     * popup after it works.
     */
    private void initInternal() {
        formatter = new DefaultCountryCodeFormatter();

        inflate(getContext(), R.layout.country_code_drop_down, this);
        nameTextView = (MBTextView) findViewById(R.id.nameTextView);
        codeTextView = (MBTextView) findViewById(R.id.codeTextView);
        dropDownButton = findViewById(R.id.dropDownButton);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownPopup.show();
            }
        });

        dropdownPopup = new ListPopupWindow(getContext());
        // Modal: while shown, the popup takes all input, and a touch outside it dismisses it.
        dropdownPopup.setModal(true);
        dropdownPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The texts are updated before the listener runs, so the listener sees the new
                // selection both on screen and through getSelectedPosition.
                selectedPosition = position;
                setTextWithCurrentPosition();
                dropdownPopup.dismiss();
                if (listener != null) {
                    listener.onItemSelected(MBCountryCodeDropdown.this, selectedPosition);
                }
            }
        });

        dropdownPopup.setAnchorView(this);

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Reads the adapter directly at selectedPosition, without the fallback to 0 used for the
     * texts, so setItems must have been called first.
     */
    public CountryCode getSelectedCountryCode() {
        return (CountryCode) dropdownAdapter.getItem(selectedPosition);
    }

    /**
     * Sets the position without informing the listener; the texts change only once items are
     * present.
     */
    public void select(int position) {
        selectedPosition = position;
        setTextWithCurrentPosition();
    }

    /**
     * Builds a new adapter and keeps selectedPosition, so a position chosen or restored earlier
     * applies to the new list. For example, position 5 with three items shows item 0 while
     * getSelectedPosition still returns 5.
     */
    public void setItems(List<CountryCode> countryCodes) {
        dropdownAdapter = new CountryCodeAdapter(getContext(), countryCodes);
        dropdownPopup.setAdapter(dropdownAdapter);
        setTextWithCurrentPosition();
    }

    /**
     * Returns whether the texts were set: false when no items have been set yet or the adapter
     * returns a null item. A position at or beyond getCount falls back to 0.
     */
    private boolean setTextWithCurrentPosition() {
        boolean updated = false;
        if (dropdownAdapter != null) {
            int position = dropdownAdapter.getCount() > selectedPosition ? selectedPosition : 0;
            CountryCode countryCode = (CountryCode) dropdownAdapter.getItem(position);
            if (countryCode != null) {
                nameTextView.setText(countryCode.getName());
                codeTextView.setText(formatter.format(countryCode));
                updated = true;
            }
        }
        return updated;
    }

    public void setOnDropdownItemSelected(OnDropdownItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state and the position in one Bundle so onRestoreInstanceState can
        // split them again.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_SELECTED_POS, selectedPosition);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not made by onSaveInstanceState goes to the superclass unchanged, and only the
        // texts are refreshed.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The texts are refreshed below when the items are already set, else on the next
            // setItems.
            selectedPosition = bundle.getInt(KEY_SELECTED_POS);
            state = bundle.getParcelable(KEY_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
        setTextWithCurrentPosition();
    }

    /**
     * Receives the view and the new position after the user picks an entry in the popup; select
     * does not call it.
     */
    public interface OnDropdownItemSelectedListener {
        void onItemSelected(MBCountryCodeDropdown countryCodeDropdown, int selectedPosition);
    }
}
