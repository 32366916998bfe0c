/*
 * Sets the app's regular or bold typeface from FontLoader on one TextView, choosing bold when the
 * view's current typeface is bold; every method does nothing in the layout editor's edit mode.
 */
package dk.garlarex.mobilbillet.views;

import android.graphics.Typeface;
import android.widget.TextView;

import dk.garlarex.mobilbillet.utils.FontLoader;

public class TextBehavior {

    private final TextView textView;

    public TextBehavior(TextView textView) {
        this.textView = textView;
    }

    protected void setProperStyle() {
        if (!textView.isInEditMode()) {
            Typeface tf = textView.getTypeface();
            // A null typeface counts as regular.
            if (tf != null && tf.isBold()) {
                setBold();
            } else {
                setRegular();
            }
        }
    }

    protected void setRegular() {
        if (!textView.isInEditMode()) {
            textView.setTypeface(FontLoader.REGULAR);
        }
    }

    protected void setBold() {
        if (!textView.isInEditMode()) {
            textView.setTypeface(FontLoader.BOLD);
        }
    }
}
