package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.AppLog;

/**
 * Dropdown list with custom styling
 */

public class MBDropdown extends AppCompatTextView {

    /**
     * Bundle key for the TextView state, which onRestoreInstanceState unwraps and hands back to
     * the superclass.
     */
    private static final String KEY_SUPER_STATE = "key.super.state";

    private static final String KEY_SELECTED_POS = "key.selected.pos";

    /** listener for all events concerning dropdown */
    private OnDropdownItemSelectedListener listener;

    /** shown every time the view is clicked */
    private ListPopupWindow dropdownPopup;

    /** Adapter responsible for the list of items displayed in the dropdown */
    private ListAdapter dropdownAdapter;

    /** Helper that applies the app font */
    private final TextBehavior textBehavior = new TextBehavior(this);

    /**
     * Index into the adapter. It can point past the end; setTextWithCurrentPosition then shows
     * item 0 but leaves this value unchanged.
     */
    private int selectedPosition = 0;



    public MBDropdown(final Context context) {
        super(context);
        textBehavior.setRegular();
        initInternal();
    }

    public MBDropdown(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        textBehavior.setProperStyle();
        initInternal();
    }

    public MBDropdown(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        textBehavior.setProperStyle();
        initInternal();
    }

    /**
     * Runs from every constructor. The click listener refers to dropdownPopup before it exists,
     * which works only because clicks arrive after construction ends.
     */
    private void initInternal() {
        // Set up dropdown ability on the view
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dropdownPopup.show();
            }
        });

        // Dropdown list
        dropdownPopup = new ListPopupWindow(getContext());
        dropdownPopup.setModal(true);
        dropdownPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order matters: the position is stored and the text updated before the
                // listener runs, so getSelectedPosition and getText already reflect the new choice
                // inside the callback.
                MBDropdown.this.selectedPosition = position;

                setTextWithCurrentPosition();

                // Close the dropdown
                dropdownPopup.dismiss();

                if (listener != null) {
                    listener.onItemSelected(MBDropdown.this, selectedPosition);
                }
            }

        });
        dropdownPopup.setAnchorView(this);

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not notify the listener and does not check the range. An out-of-range position displays
     * item 0 but is still returned by getSelectedPosition.
     */
    public void select(int position) {
        this.selectedPosition = position;
        setTextWithCurrentPosition();
    }

    /**
     * The same adapter goes to the popup and to this view, so the list and the displayed text stay
     * consistent.
     */
    public void setDropdownAdapter(ListAdapter adapter) {
        dropdownPopup.setAdapter(adapter);
        this.dropdownAdapter = adapter;

        // Show the item at the current position right away
        setTextWithCurrentPosition();
    }

    /**
     * Returns false and leaves the text unchanged when there is no adapter, the adapter is empty,
     * or the item is null. For example, with 3 items and selectedPosition 5, item 0 is shown.
     */
    private boolean setTextWithCurrentPosition() {
        // Only update selection if adapter has items
        boolean setTo = false;
        if (dropdownAdapter != null && dropdownAdapter.getCount() > 0) {
            int posToUse = dropdownAdapter.getCount() > selectedPosition ? selectedPosition : 0;

            Object displayItem = dropdownAdapter.getItem(posToUse);

            if (displayItem != null) {
                setText(displayItem.toString());
                setTo = true;
            }
        }

        return setTo;
    }

    public int getItemsCount() {
        if (dropdownAdapter != null) {
            return dropdownAdapter.getCount();
        }

        return 0;
    }

    public void setOnDropdownItemSelected(OnDropdownItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The icon is a square as high as an exact height; with a wrap_content height (AT_MOST or
        // UNSPECIFIED spec) it is as high as the measured text, since the icon counts in the
        // measured height and a taller one would grow the view on every pass. The drawable is
        // loaded again on every measure pass.
        int iconSide = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        Drawable dropdownIcon = ContextCompat.getDrawable(getContext(), R.drawable.btn_dropdown);
        dropdownIcon.setBounds(0, 0, iconSide, iconSide);
        setCompoundDrawables(null, null, dropdownIcon, null);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        final int eventType = event.getEventType();
        AppLog.debug("MBDropdown", "onPopulateAccessibilityEvent " + eventType);

    }

    /**
     * The superclass state and the position are wrapped in a Bundle, so restore has to unwrap them
     * in the same shape.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle savedState = new Bundle();
        savedState.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        savedState.putInt(KEY_SELECTED_POS, selectedPosition);

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // The state saved in onSaveInstanceState is a bundle wrapping the super state
        if (state instanceof Bundle) {
            Bundle savedSate = (Bundle) state;
            // Defaults to 0 if the key is absent. The text is refreshed below when an adapter is
            // already set, else on the next setDropdownAdapter.
            selectedPosition = savedSate.getInt(KEY_SELECTED_POS);

            state = savedSate.getParcelable(KEY_SUPER_STATE);
        }

        super.onRestoreInstanceState(state);
        setTextWithCurrentPosition();
    }

    /**
     * Listener interface for events concerning the dropdown
     */
    public interface OnDropdownItemSelectedListener {

        /**
         * Callback when chosen item in the dropdown has changed
         * @param holder the instance of {@link MBDropdown} which is holding the selected item
         * @param selectedPosition position in the {@link ListAdapter} set on the view
         */
        void onItemSelected(MBDropdown holder, int selectedPosition);
    }

}
