package dk.garlarex.mobilbillet.utils.pager;

import android.graphics.Canvas;

/**
 * Helper class for drawing tasks
 */
public class IndicatorDrawHelper
{
    /**
     * Tolerance for comparing float radii, where exact equality is unreliable.
     */
    private static final float EPSILON = 0.000001f;
    private float pageOffset;
    private int currentPage;
    private int snapPage;
    private int height;
    private int width;
    private int longSize;
    private int longPaddingBefore;
    private int shortPaddingBefore;
    private int longPaddingAfter;
    private boolean skipLastPage;
    private int count;
    private final IndicatorSettings settings;

    /**
     * Creates new instance of this class
     * @param settings {@link dk.garlarex.mobilbillet.utils.pager.IndicatorSettings}
     */
    public IndicatorDrawHelper(IndicatorSettings settings) {
        this.settings = settings;
    }

    /**
     * Sets the padding for the view
     * @param paddingTop top padding
     * @param paddingBottom bottom padding
     * @param paddingLeft left padding
     * @param paddingRight right padding
     */
    public void setViewPadding(int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        // Reads width and height, so setViewDimensions must be called first, or the old size is
        // used. Any orientation other than horizontal is treated as vertical.
        if (settings.getOrientation() == IndicatorSettings.ORIENTATION_HORIZONTAL) {
            longSize = width;
            longPaddingBefore = paddingLeft;
            longPaddingAfter = paddingRight;
            shortPaddingBefore = paddingTop;
        } else {
            longSize = height;
            longPaddingBefore = paddingTop;
            longPaddingAfter = paddingBottom;
            shortPaddingBefore = paddingLeft;
        }
    }

    /**
     * Sets the width and height of the view
     * @param width given width
     * @param height given height
     */
    public void setViewDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the count for total of pages
     * @param count total number of pages
     */
    public void setCount(int count) {
        // Reads skipLastPage, so setSkipLastPage must be called before this.
        this.count = count - (skipLastPage ? 1 : 0);
    }

    /**
     * Utility method for drawing the {@link dk.garlarex.mobilbillet.widget.CirclePageIndicator}
     * @param canvas given {@link android.graphics.Canvas}
     * to draw on
     */
    public void drawIndicators(Canvas canvas) {
        float shortOffset = shortPaddingBefore + settings.getRadius();
        float longOffset = longPaddingBefore + settings.getRadius();
        // Circle centres are three radii apart, leaving a gap of one radius between circles.
        float threeRadius = settings.getRadius() * 3;
        if (settings.isCentered()) {
            // Centres the row in the padded area. For example, size 300, no padding, 4 pages and
            // radius 5 give spacing 15 and longOffset 5 + 150 - 30 = 125.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        drawStrokedCircles(canvas, shortOffset, longOffset, threeRadius);
        // Drawn after the stroked circles so the filled circle sits on top.
        drawFilledCircle(canvas, shortOffset, longOffset, threeRadius);
    }

    private void drawStrokedCircles(Canvas canvas, float shortOffset, float longOffset, float threeRadius) {
        // Draw stroked circles
        float radius = settings.getRadius();
        if (settings.getPaintStroke().getStrokeWidth() > 0)
            radius -= settings.getPaintStroke().getStrokeWidth() / 2.0f;
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * threeRadius);
            float drawShort = shortOffset;
            float cX = 0;
            float cY = 0;

            if (settings.getOrientation() == IndicatorSettings.ORIENTATION_HORIZONTAL) {
                cX = drawLong;
                cY = drawShort;
            } else {
                cX = drawShort;
                cY = drawLong;
            }

            // Only paint fill if not completely transparent
            if (settings.getPaintPageFill().getAlpha() > 0) {
                // One pixel smaller so the fill does not bleed past the stroke edge.
                canvas.drawCircle(cX, cY, radius - 1, settings.getPaintPageFill());
            }

            // Only paint stroke if a stroke width was non-zero
            if (Math.abs(radius - settings.getRadius()) > EPSILON) {
                canvas.drawCircle(cX, cY, settings.getRadius(), settings.getPaintStroke());
            }
        }
    }

    private void drawFilledCircle(Canvas canvas, float shortOffset, float longOffset, float threeRadius) {
         // Draw the filled circle according to the current scroll
        float cx = (settings.isSnap() ? snapPage : currentPage) * threeRadius;
        if (!settings.isSnap()) {
            cx += pageOffset * threeRadius;
        }
        float cX = 0;
        float cY = 0;
        if (settings.getOrientation() == IndicatorSettings.ORIENTATION_HORIZONTAL) {
            cX = longOffset + cx;
            cY = shortOffset;
        } else {
            cY = longOffset + cx;
            cX = shortOffset;
        }
        canvas.drawCircle(cX, cY, settings.getRadius(), settings.getPaintFill());
    }

    /**
     * Set page view information
     * @param currentPage current page
     * @param snapPage snapped page
     * @param positionOffset current offset
     */
    public void setPage(int currentPage, int snapPage, float positionOffset) {
        this.currentPage = currentPage;
        this.snapPage = snapPage;
        pageOffset = positionOffset;
    }

    /**
     * Sets the skip of the last page
     * @param skipLastPage skip last page or not
     */
    public void setSkipLastPage(boolean skipLastPage) {
        this.skipLastPage = skipLastPage;
    }
}
