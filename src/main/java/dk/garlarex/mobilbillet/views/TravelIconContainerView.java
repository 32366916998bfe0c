/*
 * Fills a LinearLayoutCompat with one image view per drawable resource, replacing any earlier
 * icons, and hides the container when there are none.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;

public class TravelIconContainerView extends LinearLayoutCompat {

    public TravelIconContainerView(Context context) {
        super(context);
    }

    public TravelIconContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TravelIconContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call rebuilds the children from scratch; for example, two resources give two image
     * views, each wrapping its width and filling the container's height.
     */
    public void setUpTravelIcons(@DrawableRes int[] travelIcons ) {

        setUpContainer(travelIcons);

        for (int iconRes : travelIcons) {
            AppCompatImageView iconView = new AppCompatImageView(getContext());
            iconView.setLayoutParams(new LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT
            ));
            iconView.setImageResource(iconRes);

            addView(iconView);
        }
    }

    private void setUpContainer(int[] travelIconResources) {
        // Old icons are removed first so repeated calls do not pile up; an empty array leaves no
        // children and the view GONE.
        removeAllViews();

        if (travelIconResources.length > 0) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
