package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Simple {@link AppCompatTextView} which makes sure to use the right font
 */

public class MBTextView extends AppCompatTextView {

    /** Helper that applies the app font */
    private final TextBehavior textBehavior = new TextBehavior(this);

    /**
     * Without attributes there is no style to inspect, so the regular font is used.
     */
    public MBTextView(final Context context) {
        super(context);
        textBehavior.setRegular();
    }

    /**
     * setProperStyle runs after super so that it can read the style taken from the attributes.
     */
    public MBTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        textBehavior.setProperStyle();
    }

    public MBTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        textBehavior.setProperStyle();
    }
}
