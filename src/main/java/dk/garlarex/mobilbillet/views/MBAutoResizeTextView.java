/*
 * Text view built on AutoResizeTextView that swaps in FontLoader typefaces. The code-only
 * constructor always uses the regular typeface. The inflating constructors keep bold when the
 * typeface set from attributes is bold and use regular otherwise. Every change is skipped in the
 * layout editor, where isInEditMode is true.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import dk.garlarex.mobilbillet.utils.FontLoader;

public class MBAutoResizeTextView extends AutoResizeTextView {

    public MBAutoResizeTextView(Context context) {
        super(context);
        setRegular();
    }

    public MBAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProperStyle();
    }

    public MBAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProperStyle();
    }

    private void setProperStyle() {
        if (!isInEditMode()) {
            Typeface tf = getTypeface();
            if (tf!= null && tf.isBold()) {
                setBold();
            } else {
                setRegular();
            }
        }
    }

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
