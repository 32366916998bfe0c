package dk.garlarex.mobilbillet.utils.pager;

import android.support.v4.view.ViewPager;

/**
 * Extends the page change listener so the pager can report scrolls and selections straight to the
 * indicator.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 */
	public void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view
	 * @param initialPosition
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view
	 * @param fixedPageNumber Only update the "unneeded" page on last page, when not using infinite scroll.
	 */
	public void setViewPager(ViewPager view, boolean fixedPageNumber);

	/**
	 * Set the current page of both the ViewPager and indicator.
	 * 
	 * This <strong>must</strong> be used if you need to set the page before
	 * the views are drawn on screen (e.g., default start page).
	 * 
	 * @param item
	 */
	public void setCurrentItem(int item);
	/**
	 * Add an Listener that will be called for Page's
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	public void notifyDataSetChanged();
}
