package dk.garlarex.mobilbillet.utils;

import android.view.View;

/**
 * No-op {@link View.OnAttachStateChangeListener}; subclasses override the callbacks they need.
 */
public class OnViewAttachedListener implements View.OnAttachStateChangeListener {

    /**
     * Empty on purpose so subclasses only override the callback they need.
     */
    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }
}
