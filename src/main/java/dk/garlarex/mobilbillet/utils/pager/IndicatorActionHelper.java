/*
 * Turns touch events on a page indicator into ViewPager page changes: a tap left or right of the
 * middle steps one page back or forward, and a horizontal drag past the touch slop is passed to
 * the pager as a fake drag. handleActionEvent dispatches on the masked action, and the handlers
 * share the active pointer id, the last x position and the dragging flag between calls. The width,
 * touch slop, current page and view pager setters must be called before events arrive, because
 * taps and drags read them.
 */
package dk.garlarex.mobilbillet.utils.pager;

import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * Default implementation for handling {@link android.view.MotionEvent}'s and more,
 * for the {@link dk.garlarex.mobilbillet.widget.CirclePageIndicator}
 */
public class IndicatorActionHelper
{
    /**
     * Used as divisors of the width, so a width of 600 gives a middle of 300 and a sixth of 100.
     */
    public static final float HALF_WIDTH = 2f;
    public static final float ONE_SIXTH_WIDTH = 6f;

    private static final int INVALID_POINTER = -1;

    /**
     * INVALID_POINTER marks that no pointer is being tracked; it is set here and again after a
     * drag ends.
     */
    private int activePointerId = INVALID_POINTER;

    private float lastMotionX = -1;
    private int currentPage;
    private boolean isDragging;
    private int width;
    private int touchSlop;
    private ViewPager viewPager;

    /**
     * Utility method to handle action from {@link android.view.MotionEvent}
     *
     * @param action type of action
     * @param event {@link android.view.MotionEvent} action
     */
    public boolean handleActionEvent(int action, MotionEvent event) {
        // Masking strips the pointer index bits, so pointer down and up events for any finger
        // match the cases below.
        final int actionMasked = action & MotionEventCompat.ACTION_MASK;

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                handleActionDown(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (handleActionUp(event, actionMasked)) {
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleActionMove(event);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                handleActionPointerDown(event);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                handleActionPointerUp(event);
                break;
            }
        }
        // The event is reported as consumed for every action, including ones no case handles.
        return true;
    }

    private void handleActionPointerUp(MotionEvent event) {
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        // When the tracked finger lifts, the other of the first two pointers takes over, and
        // lastMotionX is reset to its x so the next move does not jump.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
        }
        lastMotionX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, activePointerId));
    }

    private void handleActionPointerDown(MotionEvent event) {
        final int index = MotionEventCompat.getActionIndex(event);
        final float x = MotionEventCompat.getX(event, index);
        lastMotionX = x;
        activePointerId = MotionEventCompat.getPointerId(event, index);
    }

    private boolean handleActionUp(MotionEvent event, int actionMasked) {
        // Without a drag, the release counts as a tap; after a drag, the fake drag is ended so the
        // pager settles on a page.
        if (!isDragging) {
            return shouldChangePage(event, actionMasked);
        } else {
            isDragging = false;
            activePointerId = INVALID_POINTER;
            if (viewPager.isFakeDragging())
                viewPager.endFakeDrag();
        }

        return false;
    }

    private boolean shouldChangePage(MotionEvent event, int actionMasked) {
        int count = viewPager.getAdapter().getCount();
        final float halfWidth = width / HALF_WIDTH;
        final float sixthWidth = width / ONE_SIXTH_WIDTH;

        // With width 600, a tap below x 200 goes back a page if one exists, above 400 goes
        // forward, and 200 to 400 does nothing. A cancel still returns true but changes no page.
        if ((currentPage > 0) && (event.getX() < halfWidth - sixthWidth)) {
            if (actionMasked != MotionEvent.ACTION_CANCEL) {
                viewPager.setCurrentItem(currentPage - 1);
            }
            return true;
        } else if ((currentPage < count - 1) && (event.getX() > halfWidth + sixthWidth)) {
            if (actionMasked != MotionEvent.ACTION_CANCEL) {
                viewPager.setCurrentItem(currentPage + 1);
            }
            return true;
        }
        return false;
    }

    private void handleActionMove(MotionEvent event) {
        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
        final float x = MotionEventCompat.getX(event, pointerIndex);
        final float deltaX = x - lastMotionX;

        // lastMotionX only moves once dragging starts, so small moves add up from the down
        // position. With slop 8, a finger at +5 then +10 starts the drag and fake-drags by 10.
        if (!isDragging) {
            if (Math.abs(deltaX) > touchSlop) {
                isDragging = true;
            }
        }

        if (isDragging) {
            lastMotionX = x;
            // A fake drag begins on the first dragging move and continues on later ones; if
            // beginFakeDrag fails, the move is dropped.
            if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                viewPager.fakeDragBy(deltaX);
            }
        }
    }

    private void handleActionDown(MotionEvent event) {
        // The first pointer of a new gesture becomes the tracked one.
        activePointerId = MotionEventCompat.getPointerId(event, 0);
        lastMotionX = event.getX();
    }

    /**
     * Set the touch slop
     * @param touchSlop touch slop
     */
    public void setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
    }

    /**
     * Set the view's width
     * @param width view's width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Set the current page
     * @param currentPage current page
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Set the {@link android.support.v4.view.ViewPager}
     * @param viewPager {@link android.support.v4.view.ViewPager}
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
