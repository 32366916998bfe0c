/*
 * A radio button that applies the app's regular or bold font from FontLoader, choosing bold only
 * when the typeface set from XML attributes is already bold.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import dk.garlarex.mobilbillet.utils.FontLoader;

/**
 * Simple {@link AppCompatRadioButton} which makes sure to use the right font
 */

public class MBRadioButton extends AppCompatRadioButton {

    public MBRadioButton(final Context context) {
        super(context);
        setRegular();
    }

    public MBRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setProperStyle();
    }

    public MBRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setProperStyle();
    }

    /**
     * Reads the typeface the superclass constructor set from attributes, so it must run after
     * super(); a null typeface falls back to regular.
     */
    private void setProperStyle() {
        if (!isInEditMode()) {
            final Typeface tf = getTypeface();
            if (tf != null && tf.isBold()) {
                setBold();
            } else {
                setRegular();
            }
        }
    }

    /**
     * Skipped in the layout editor preview, where isInEditMode is true.
     */
    public void setRegular() {
        if (!isInEditMode()) {
            setTypeface(FontLoader.REGULAR);
        }
    }

    public void setBold() {
        if (!isInEditMode()) {
            setTypeface(FontLoader.BOLD);
        }
    }

}
