/*
 * Button that swaps in FontLoader typefaces. The code-only constructor always uses the regular
 * typeface. The inflating constructors keep bold when the typeface from attributes is bold and use
 * regular otherwise. Nothing changes in the layout editor, where isInEditMode is true.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import dk.garlarex.mobilbillet.utils.FontLoader;

public class MBButton extends Button {

    public MBButton(Context context) {
        super(context);
        setRegular();
    }

    public MBButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProperStyle();
    }

    public MBButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProperStyle();
    }

    private void setProperStyle() {
        if (!isInEditMode()) {
            Typeface tf = getTypeface();
            // A null typeface counts as not bold.
            if (tf != null && tf.isBold()) {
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
