/*
 * Draws a row of circles for the pages of a bound ViewPager and follows the pager through its
 * page-change callbacks. Scrolling updates the current page and offset, selection updates the
 * snapped page, and every change redraws. Drawing and touch handling go to IndicatorDrawHelper and
 * IndicatorActionHelper, which receive the page state and view size afresh on each draw or touch
 * event. Each pager callback is then forwarded to an optional listener, after the indicator has
 * updated itself.
 */
package dk.garlarex.mobilbillet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import dk.garlarex.mobilbillet.utils.pager.IndicatorActionHelper;
import dk.garlarex.mobilbillet.utils.pager.IndicatorDrawHelper;
import dk.garlarex.mobilbillet.utils.pager.IndicatorSettings;
import dk.garlarex.mobilbillet.utils.pager.PageIndicator;

/**
 * A row of circles, one per page of the bound {@link ViewPager}, with the current page filled;
 * configured by the CirclePageIndicator attributes through {@link IndicatorSettings}.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final IndicatorSettings settings;
    private final IndicatorDrawHelper drawHelper;
    private final IndicatorActionHelper actionHelper = new IndicatorActionHelper();

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * currentPage and pageOffset follow scrolling; snapPage is set only when a page is selected.
     */
    private int currentPage;
    private int snapPage;
    private float pageOffset;
    private int scrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        settings = new IndicatorSettings(context, attrs, defStyle);
        if (settings.getBackground() != null) {
            ViewCompat.setBackground(this, settings.getBackground());
        }
        drawHelper = new IndicatorDrawHelper(settings);
        actionHelper.setTouchSlop(ViewConfiguration.get(context).getScaledPagingTouchSlop());
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again is ignored, so the indicator is never registered on it
        // twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Unhooks from the previous pager so its page changes stop moving this indicator.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        actionHelper.setViewPager(view);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setViewPager(ViewPager view, boolean fixedPageNumber) {
        // Set before binding, so the redraw that setViewPager requests already uses it.
        drawHelper.setSkipLastPage(fixedPageNumber);
        setViewPager(view);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager bound through setViewPager first. currentPage is set directly so the
        // indicator is right before any scroll callback arrives.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    private int getCount() {
        // Zero without a pager or an adapter, which makes drawing, touch and measuring treat the
        // row as empty.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        drawHelper.setCount(count);
        drawHelper.setViewDimensions(getWidth(), getHeight());
        drawHelper.setViewPadding(getPaddingTop(), getPaddingBottom(), getPaddingLeft(), getPaddingRight());
        drawHelper.setPage(currentPage, snapPage, pageOffset);
        drawHelper.drawIndicators(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's own touch handling goes first; the helper sees only events that it leaves
        // unconsumed.
        if (super.onTouchEvent(event)) {
            return true;
        }
        if (getCount() == 0) {
            return false;
        }
        actionHelper.setWidth(getWidth());
        actionHelper.setCurrentPage(currentPage);
        return actionHelper.handleActionEvent(event.getAction(), event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = settings.getOrientation() == IndicatorSettings.ORIENTATION_HORIZONTAL;
        float radius = settings.getRadius();
        int count = getCount();
        // Along the row: the circles three radii apart; across it: one circle
        int along = (int) (count * 2 * radius + Math.max(count - 1, 0) * radius + 1);
        int across = (int) (2 * radius + 1);
        int width = horizontal ? along : across;
        int height = horizontal ? across : along;
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the user drags, a selection moves the circles only when snap is on; otherwise
        // onPageScrolled already tracks the page.
        if (settings.isSnap() || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept so onPageSelected can tell a drag from an idle pager.
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
