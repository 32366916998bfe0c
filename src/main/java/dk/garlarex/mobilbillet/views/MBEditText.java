package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Simple {@link android.widget.EditText} which makes sure to use the right font
 */

public class MBEditText extends EditText {

    /** Helper that applies the app font */
    final TextBehavior textBehavior = new TextBehavior(this);

    /**
     * Without attributes there is no style to inspect, so the regular font is used.
     */
    public MBEditText(final Context context) {
        super(context);
        textBehavior.setRegular();
    }

    /**
     * setProperStyle picks the font from the inflated style, so it runs after super has applied
     * the attributes.
     */
    public MBEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        textBehavior.setProperStyle();
    }

    public MBEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        textBehavior.setProperStyle();
    }

}
