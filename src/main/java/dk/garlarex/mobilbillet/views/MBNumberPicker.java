/*
 * A stepper for a non-negative integer, made of down and up buttons and an editable field inflated
 * into this LinearLayout. Buttons, typed text and setValue all change mCurrentValue, then go
 * through updateValueView, which clamps it to 0..mMaxValue and writes it back to the field. The
 * text watcher parses each edit and sends it back through setValue, while mPauseTextListener makes
 * it ignore the text updateValueView writes itself. Each change is reported to the optional
 * OnValueChanged listener.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import dk.garlarex.mobilbillet.R;

public class MBNumberPicker extends LinearLayout {

    /**
     * Kept within 0..mMaxValue by updateValueView after every change; the upper bound defaults to
     * 10.
     */
    private int mCurrentValue = 0;
    private int mMaxValue = 10;
    private EditText mValue;
    private boolean mPauseTextListener;
    private OnValueChanged mOnValueChangedSelected;

    public MBNumberPicker(final Context context) {
        super(context);
        init();
    }

    public MBNumberPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MBNumberPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnValueChanged(OnValueChanged onValueChanged) {
        this.mOnValueChangedSelected = onValueChanged;
    }

    /**
     * Leaves the current value as it is; the new bound applies from the next update.
     */
    public void setMaxValue(int max) {
        mMaxValue = max;
    }

    /**
     * The listener gets the argument as passed, before clamping, and is called even when nothing
     * changed: with mMaxValue 10, setValue(15) shows 10 but reports newVal 15.
     */
    public void setValue(int newCurrentValue) {
        int previous = mCurrentValue;
        mCurrentValue = newCurrentValue;
        updateValueView();

        if (mOnValueChangedSelected != null) {
            mOnValueChangedSelected.onValueChanged(this, previous, newCurrentValue);
        }
    }

    public int getValue() {
        return mCurrentValue;
    }

    private void init() {
        inflate(getContext(), R.layout.view_number_picker, this);

        mValue = (EditText) findViewById(R.id.value);
        mValue.addTextChangedListener(new NumberPickerKeypadTextWatcher());

        View downBtn = findViewById(R.id.down);
        downBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old value is captured before the decrement for the listener; at 0 the
                // decrement gives -1, updateValueView clamps it back to 0, and the listener is
                // told 0 to 0.
                int currentValue = mCurrentValue;
                mCurrentValue--;
                updateValueView();
                if (mOnValueChangedSelected != null) {
                    mOnValueChangedSelected.onValueChanged(
                            MBNumberPicker.this,
                            currentValue,
                            mCurrentValue);
                }
            }
        });

        View upBtn = findViewById(R.id.up);
        upBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = mCurrentValue;
                mCurrentValue++;
                updateValueView();
                if (mOnValueChangedSelected != null) {
                    mOnValueChangedSelected.onValueChanged(
                            MBNumberPicker.this,
                            currentValue,
                            mCurrentValue);
                }
            }
        });


    }

    public void setValueId(int id) {
        mValue.setId(id);
    }

    private void updateValueView() {
        if (mCurrentValue < 0) {
            mCurrentValue = 0;
        } else if (mCurrentValue > mMaxValue) {
            mCurrentValue = mMaxValue;
        }
        // setText calls the text watcher synchronously; without the flag the watcher would call
        // setValue again and re-enter here.
        mPauseTextListener = true;
        mValue.setText(String.valueOf(mCurrentValue));
        mPauseTextListener = false;
        // Keeps the cursor after the last digit, so a typed digit is appended, which the
        // leading-zero handling relies on.
        mValue.setSelection(mValue.length());
    }

    public void setContentDescriptions(String descriptionDown, String descriptionUp) {
        View downBtn = findViewById(R.id.down);
        downBtn.setContentDescription(descriptionDown);
        View upBtn = findViewById(R.id.up);
        upBtn.setContentDescription(descriptionUp);
    }

    private class NumberPickerKeypadTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mPauseTextListener) {
                if (isLastCharDeleted(start, before, count)) {
                    setValue(0);
                } else {
                    boolean mergedZero = mergeZero(s, start, count);
                    if (!mergedZero) {
                        boolean maxConstraintSet = constraintMaxValue(s);
                        if (!maxConstraintSet) {
                            setFinalValue(s);
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Matches a one-character deletion at index 0, such as clearing "5"; the field then shows
         * 0 rather than staying empty.
         */
        private boolean isLastCharDeleted(int start, int before, int count) {
            return start == 0 && before == 1 && count == 0;
        }

        /**
         * Drops a zero left from the shown value: "07" (7 typed after "0") sets 7, and "70" (7
         * inserted before "0") keeps only the first character and sets 7. Returns true once it has
         * set the value, so the later checks are skipped.
         */
        private boolean mergeZero(CharSequence s, int start, int count) {
            boolean mergedZero = false;
            String valueString = String.valueOf(s);
            if (valueString.length() > 1) {
                if (valueString.startsWith("0")) {
                    valueString = valueString.substring(1);
                    mergedZero = true;
                    setValue(Integer.parseInt(valueString));
                } else if (start == 0 && count == 1 && valueString.endsWith("0")) {
                    valueString = valueString.substring(0, 1);
                    mergedZero = true;
                    setValue(Integer.parseInt(valueString));
                }
            }
            return mergedZero;
        }

        /**
         * Text above the bound is replaced by it: with mMaxValue 10, typing 5 after 1 gives "15",
         * which sets 10. The text must parse as an int or Integer.parseInt throws.
         */
        private boolean constraintMaxValue(CharSequence s) {
            boolean maxConstraintSet = false;
            if (s != null && s.length() > 0) {
                String valueString = String.valueOf(s);
                int typedValue = Integer.parseInt(valueString);

                if (typedValue > mMaxValue) {
                    maxConstraintSet = true;
                    setValue(mMaxValue);
                }
            }
            return maxConstraintSet;
        }

        /**
         * Empty text, for example after selecting and deleting all digits, counts as 0.
         */
        private void setFinalValue(CharSequence s) {
            if (s.length() > 0) {
                setValue(Integer.parseInt(s.toString()));
            } else {
                setValue(0);
            }
        }

    }


    public interface OnValueChanged {
        void onValueChanged(MBNumberPicker picker, int oldVal, int newVal);
    }

}
