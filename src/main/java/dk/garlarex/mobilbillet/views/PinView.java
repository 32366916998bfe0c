/*
 * Runs a four-box PIN entry widget: each box is an EditText from layout_pin_view, and
 * onFinishInflate gives every box a key listener and a text watcher. Digit keys go through the key
 * listener, which writes the digit itself; other text changes, such as soft keyboard input or
 * setPinText, go through the watcher. Both paths move focus through textChangedFromPinNumber and
 * then call onPinChanged, and the fourth box also reports onPinEntered when it holds text.
 * setPinListener must be called before any box changes, because the listener is called without a
 * null check.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import dk.garlarex.mobilbillet.R;

import java.util.Arrays;
import java.util.List;

/**
 * Pin Number view.
 */

public class PinView extends FrameLayout {

    /**
     * Returned by getPinText for an empty box, so each box still yields one character for display.
     */
    public static final String EMPTY_PIN_FIELD = "-";

    public interface PinListener {

        void onPinChanged();

        void onPinEntered();
    }

    /**
     * Zero-based box indices used by extractPin and the public methods; any other value selects no
     * box.
     */
    public static final int PIN_1 = 0;
    public static final int PIN_2 = 1;
    public static final int PIN_3 = 2;
    public static final int PIN_4 = 3;

    private PinListener mListener;

    private EditText mPin1;
    private EditText mPin2;
    private EditText mPin3;
    private EditText mPin4;
    /** True while the key handler writes a digit, which then moves focus and tells the listener itself. */
    private boolean mKeyWritesPin;

    public PinView(Context context) {
        super(context);
        init(context);
        // Made in code, so no inflater calls onFinishInflate
        onFinishInflate();
    }

    /**
     * On this inflater path the inflater calls onFinishInflate after the constructor returns.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated with attachToRoot false and then added, so its root becomes a
        // child of this FrameLayout.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_pin_view, this, false);
        addView(layout);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The four boxes come from layout_pin_view, which init() adds in every constructor before
        // this runs: from the inflater, or for a view made in code from its constructor.
        mPin1 = (EditText) findViewById(R.id.pin_number_1);
        mPin2 = (EditText) findViewById(R.id.pin_number_2);
        mPin3 = (EditText) findViewById(R.id.pin_number_3);
        mPin4 = (EditText) findViewById(R.id.pin_number_4);

        // The order of this list sets each box's index, which must match PIN_1 to PIN_4.
        final List<EditText> pinList = Arrays.asList(mPin1, mPin2, mPin3, mPin4);
        addTextWatchers(pinList);
        setOnKeyListeners(pinList);
    }

    public void setPinListener(PinListener listener) {
        mListener = listener;
    }

    private void setOnKeyListeners(final List<EditText> pinList) {
        for (int i = 0; i < pinList.size(); i++) {
            final int pinIndex = i;
            final EditText pin = pinList.get(pinIndex);
            pin.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Each press is handled once, on its down event; other actions are passed on.
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;

                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        return onKeyDeletePressed((EditText)view, pinIndex);
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        return onKeyEnterPressed(pinIndex);
                    }

                    // A digit key writes this box's digit directly, replacing its content, and the
                    // event is consumed. Any other key (back, tab, ...) is left to the platform.
                    if (!Character.isDigit(keyEvent.getNumber())) return false;
                    // getNumber maps the key to its digit character, for example the 7 key gives
                    // "7".
                    return onNormalKeyPressed((EditText)view, pinIndex, String.valueOf(keyEvent.getNumber()));
                }
            });
        }
    }

    private void addTextWatchers(final List<EditText> pinList) {
        for (int i = 0; i < pinList.size(); i++) {
            final int pinIndex = i;
            final EditText pin = pinList.get(pinIndex);

            pin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The flag is set only around onNormalKeyPressed's setText; without this check
                    // focus would move and onPinChanged would fire twice per key.
                    if (mKeyWritesPin) return;
                    // Focus is not moved on when the first pin is only cleared
                    if (pinIndex != PIN_1
                            || start != 0
                            || count != 0
                            || (before != 0 && before != 1 ))
                    {
                        // For example, deleting the digit in box 1 reports start 0, before 1,
                        // count 0, so focus stays put, while typing into box 1 gives count 1 and
                        // focus moves to box 2; any change in boxes 2 to 4 moves focus.
                        textChangedFromPinNumber(pinIndex);
                    }

                    // Fires for every watched change, including clearing box 1.
                    mListener.onPinChanged();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
    }

    /**
     * Always consumes the delete key; box 1 is only cleared.
     */
    private boolean onKeyDeletePressed(EditText pin, int pinIndex) {
        if (pinIndex > PIN_1) {
            if (!isEmpty(pin)) {
                pin.setText("");
            }

            // The focus change back must come after the clear, because the clear runs the watcher,
            // which first moves focus forward. For example, delete in box 3 holding "7" sends
            // focus to box 4, and this later request then focuses box 2, leaving its digit in
            // place.
            int lastPinIndex = pinIndex - 1;
            EditText lastPin = extractPin(lastPinIndex);
            enableAndFocusPin(lastPin);
        } else {
            pin.setText("");
        }

        return true;
    }

    /**
     * Returns false even after acting, so the enter event still goes on to the platform.
     */
    private boolean onKeyEnterPressed(int pinIndex) {

        if (pinIndex < PIN_4) {
            enableAndFocusPin(pinIndex + 1);
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        return false;
    }

    /**
     * setText replaces rather than appends, so a digit key leaves exactly that digit in the box.
     */
    private boolean onNormalKeyPressed(EditText pin, int pinIndex, String number) {
        // The text watcher is skipped for this setText, so focus moves on and the listener hears
        // of it once, from here.
        mKeyWritesPin = true;
        pin.setText(number);
        mKeyWritesPin = false;

        textChangedFromPinNumber(pinIndex);

        mListener.onPinChanged();

        return true;
    }

    /**
     * Moves focus one box forward, for example from PIN_2 to box 3.
     */
    private void textChangedFromPinNumber(int pinIndex) {
        switch (pinIndex) {
            case PIN_1:
                enableAndFocusPin(mPin2);
                break;
            case PIN_2:
                enableAndFocusPin(mPin3);
                break;
            case PIN_3:
                enableAndFocusPin(mPin4);
                break;
            case PIN_4:
                // The last box keeps focus and reports the pin as entered on every change to it
                // that leaves a digit in it; clearing it is no entry.
                enableAndFocusPin(mPin4);
                if (!isEmpty(mPin4)) {
                    mListener.onPinEntered();
                }
                break;
        }
    }

    /**
     * An index outside PIN_1 to PIN_4 is ignored.
     */
    public void enableAndFocusPin(int pinNumber) {
        EditText pin = extractPin(pinNumber);
        if (pin != null) {
            enableAndFocusPin(pin);
        }
    }

    private void enableAndFocusPin(@NonNull EditText pin) {
        pin.setEnabled(true);
        pin.requestFocus(FOCUS_DOWN);
        // Places the cursor after any existing text in the box.
        pin.setSelection(pin.length());
    }

    /**
     * Empty boxes add nothing, so "1", "", "3", "4" gives "134"; isValid tells whether all four
     * boxes hold text.
     */
    public String getPin() {
        return mPin1.getText().toString() +
               mPin2.getText().toString() +
               mPin3.getText().toString() +
               mPin4.getText().toString();
    }

    public boolean isValid() {
        return !isEmpty(mPin1) && !isEmpty(mPin2) && !isEmpty(mPin3) && !isEmpty(mPin4);
    }

    /**
     * A null Editable counts as empty.
     */
    private boolean isEmpty(@NonNull EditText editText) {
        return editText.getText() == null || editText.getText().toString().length() == 0;
    }

    public void setPinText(int pinNumber, String pinText) {
        EditText pin = extractPin(pinNumber);
        if (pin != null) {
            // Goes through the text watcher, so focus moves and the listener is called just as
            // with typing.
            pin.setText(pinText);
        }
    }

    @NonNull
    public String getPinText(int pinNumber) {
        EditText pin = extractPin(pinNumber);
        // For example, an empty box 2 gives "-", and index 9 gives "".
        return pin != null ? (isEmpty(pin) ? EMPTY_PIN_FIELD : pin.getText().toString()) : "";
    }

    @Nullable
    private EditText extractPin(int pinNumber) {
        // Stays null for any index outside 0 to 3.
        EditText pin = null;
        switch (pinNumber) {
            case PIN_1:
                pin = mPin1;
                break;

            case PIN_2:
                pin = mPin2;
                break;

            case PIN_3:
                pin = mPin3;
                break;

            case PIN_4:
                pin = mPin4;
                break;
        }

        return pin;
    }
}
