/*
 * Checkbox that passes itself to a TextBehavior during construction. The code-only constructor
 * calls its setRegular, and the inflating constructors call its setProperStyle after attributes
 * are applied.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

public class MBCheckbox extends AppCompatCheckBox {

    private final TextBehavior textBehavior;

    public MBCheckbox(Context context) {
        super(context);
        textBehavior = new TextBehavior(this);
        textBehavior.setRegular();
    }

    public MBCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBehavior = new TextBehavior(this);
        textBehavior.setProperStyle();
    }

    public MBCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textBehavior = new TextBehavior(this);
        textBehavior.setProperStyle();
    }

}
