/*
 * Treats the size set on the view as the largest allowed. Whenever the text, the text size, the
 * minimum or the view's size changes, it marks a resize and asks for a layout. The next layout
 * measures the text with StaticLayout at falling sizes until it fits the padded height, then
 * applies that size. Text still too tall at the minimum can be cut and ended with an ellipsis.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text until it fits its bounds, down to a minimum size; text that
 * still does not fit at the minimum size is cut with an ellipsis when that is enabled.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final String ELLIPSIS = "...";
    private static final float MIN_TEXT_SIZE_SP = 12;
    private static final float STEP_PX = 1;

    /** The size set on the view, the largest the text is drawn with. */
    private float mMaxTextSize;
    /**
     * Starts at 12sp converted to pixels for this screen; setMinTextSize takes pixels directly.
     */
    private float mMinTextSize;
    private boolean mAddEllipsis = false;
    private boolean mNeedsResize = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
    }

    /** @param minTextSize the smallest text size, in pixels */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestResize();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The new size becomes the upper bound for later shrinking, read back in pixels whatever
        // unit was given.
        mMaxTextSize = getTextSize();
        requestResize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            requestResize();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            // Text is measured in the area inside the compound paddings. It is resized before
            // super.onLayout, so the layout already uses the new size.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void requestResize() {
        mNeedsResize = true;
        requestLayout();
    }

    private void resizeText(int width, int height) {
        mNeedsResize = false;
        CharSequence text = getText();
        // There is nothing to fit for empty text or an unsized view. The flag has already been
        // cleared, so no resize stays pending.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }

        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        int textHeight = textHeight(text, paint, width, size);
        // With a maximum of 20px and a minimum of 12px, the loop tries 20, 19 and so on down to
        // 12, stopping at the first size whose layout fits. Math.max stops a non-integer minimum
        // from being overshot.
        while (textHeight > height && size > mMinTextSize) {
            size = Math.max(size - STEP_PX, mMinTextSize);
            textHeight = textHeight(text, paint, width, size);
        }

        if (mAddEllipsis && textHeight > height) {
            // Cut the text after the last line that fits and end that line with the ellipsis
            paint.setTextSize(size);
            StaticLayout layout = newLayout(text, paint, width);
            // getLineForVertical gives the line that the bottom edge cuts through, so the line
            // above it is the last one that fits whole. When no whole line fits, the first line is
            // kept.
            int lastLine = layout.getLineForVertical(height) - 1;
            if (lastLine < 0) {
                lastLine = 0;
            }
            int start = layout.getLineStart(lastLine);
            int end = layout.getLineEnd(lastLine);
            float ellipsisWidth = paint.measureText(ELLIPSIS);
            // Drops characters from the end of that line until the line and the ellipsis fit the
            // width; at worst the line shrinks to nothing.
            while (end > start && paint.measureText(text, start, end) + ellipsisWidth > width) {
                end--;
            }
            setText(text.subSequence(0, end) + ELLIPSIS);
            // setText triggers onTextChanged, which asks for another resize. Clearing the flag
            // here keeps that request from resizing the cut text again.
            mNeedsResize = false;
        }

        // Calls the TextView version directly, so mMaxTextSize keeps the size the caller set
        // rather than the shrunk one.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private int textHeight(CharSequence text, TextPaint paint, int width, float size) {
        paint.setTextSize(size);
        return newLayout(text, paint, width).getHeight();
    }

    private StaticLayout newLayout(CharSequence text, TextPaint paint, int width) {
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
    }
}
