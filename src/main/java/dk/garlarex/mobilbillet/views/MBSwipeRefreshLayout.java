package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * {@link SwipeRefreshLayout} that swallows an {@link IllegalArgumentException} thrown while
 * handling touch events.
 */

public class MBSwipeRefreshLayout extends SwipeRefreshLayout {

    public MBSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MBSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An IllegalArgumentException from the parent is swallowed, and the event is then reported as
     * handled (true).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        try {
            result = super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Ignored; the event is reported as handled
        }
        return result;
    }
}
