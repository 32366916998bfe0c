package dk.garlarex.mobilbillet.utils.pager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import dk.garlarex.mobilbillet.R;

/**
 * Settings class for configuring the {@link dk.garlarex.mobilbillet.widget.CirclePageIndicator}
 */
public class IndicatorSettings
{
    public static final int ORIENTATION_HORIZONTAL = 0;
    /**
     * The same Paint instances are handed out by the getters, so changing them changes what is
     * drawn.
     */
    private final Paint paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int orientation;
    private Drawable background;
    private boolean centered;
    private boolean snap;
    private float radius;

    public IndicatorSettings(Context context, AttributeSet attrs, int defStyle) {
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        Resources res = context.getResources();
        // Resource defaults apply to any attribute that the layout or style leaves unset.
        int defaultPageColor = ContextCompat.getColor(context, R.color.indicator_page_color);
        int defaultFillColor = ContextCompat.getColor(context, R.color.indicator_fill_color);
        int defaultOrientation = res.getInteger(R.integer.indicator_orientation);
        int defaultStrokeColor = ContextCompat.getColor(context, R.color.indicator_stroke_color);
        float defaultStrokeWidth = res.getDimension(R.dimen.indicator_stroke_width);
        float defaultRadius = res.getDimension(R.dimen.indicator_radius);
        boolean defaultCentered = res.getBoolean(R.bool.indicator_centered);
        boolean defaultSnap = res.getBoolean(R.bool.indicator_snap);

        //Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
        orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
        paintPageFill.setStyle(Paint.Style.FILL);
        paintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
        float strokeWidth = a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
        paintStroke.setStrokeWidth(strokeWidth);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
        // This is null when no background attribute is set.
        background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        // Every read from the TypedArray must come before recycle. The array must not be used
        // afterwards.
        a.recycle();
    }

    /**
     * Gets the {@link android.graphics.Paint}
     * on wrapped with the page fill paint
     * @return {@link android.graphics.Paint} for the page fill paint
     */
    public Paint getPaintPageFill() {
        return paintPageFill;
    }

    /**
     * Gets the {@link android.graphics.Paint}
     * on wrapped with the stroke paint
     * @return {@link android.graphics.Paint} for the stroke paint
     */
    public Paint getPaintStroke() {
        return paintStroke;
    }

    /**
     * Gets the {@link android.graphics.Paint}
     * on wrapped with the fill paint
     * @return {@link android.graphics.Paint} for the fill paint
     */
    public Paint getPaintFill() {
        return paintFill;
    }

    /**
     * Gets the background drawable
     * @return the background drawable
     */
    public Drawable getBackground() {
        return background;
    }

    /**
     * Gets the orientation
     * @return the orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Gets the state of centered aligned
     * @return state centered aligned
     */
    public boolean isCentered() {
        return centered;
    }

    /**
     * Gets the state of snap
     * @return state snap
     */
    public boolean isSnap() {
        return snap;
    }

    /**
     * Gets the radius of the indicator
     * @return radius
     */
    public float getRadius() {
        return radius;
    }
}
