package dk.garlarex.mobilbillet.utils;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enables the action button only when all watched EditTexts are filled with text.
 */
public class FilledFormTextWatcher implements TextWatcher {

    private final View mActionButton;
    private final List<EditText> views = new ArrayList<>();

    /**
     * Create new FilledFormTextWatcher. The action button starts disabled.
     *
     * @param actionButton The {@link View} enabled once all watched fields are filled
     */
    public FilledFormTextWatcher(@NonNull View actionButton) {

        mActionButton = actionButton;

        // Disabled up front because no watched field has been checked yet.
        mActionButton.setEnabled(false);
    }

    /**
     * Define which edit text should be listened for
     *
     * @param editTexts Instances of {@link EditText}
     */
    public void watchEditText(@NonNull EditText... editTexts) {

        // Fields are added without deduplication; this watcher must also be added to each field as
        // its TextWatcher to react.
        Collections.addAll(views, editTexts);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Re-checks every watched field on any change, since a change in one field says nothing about
     * the others.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        boolean filledForm = true;

        for (EditText view : views) {

            // A single empty field disables the button; with no watched fields the button is
            // enabled on the first change.
            if (view.getText().length() <= 0) {

                filledForm = false;
                break;
            }
        }

        mActionButton.setEnabled(filledForm);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
