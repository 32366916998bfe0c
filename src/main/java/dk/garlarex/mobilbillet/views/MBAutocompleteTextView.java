/*
 * Autocomplete text view that passes itself to a TextBehavior during construction. The code-only
 * constructor calls its setRegular, and the inflating constructors call its setProperStyle after
 * the superclass has applied any attributes.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class MBAutocompleteTextView extends AppCompatAutoCompleteTextView {

    private final TextBehavior textBehavior;

    public MBAutocompleteTextView(Context context) {
        super(context);
        textBehavior = new TextBehavior(this);
        textBehavior.setRegular();
    }

    public MBAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBehavior = new TextBehavior(this);
        textBehavior.setProperStyle();
    }

    public MBAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textBehavior = new TextBehavior(this);
        textBehavior.setProperStyle();
    }

}
