/*
 * Tracks whether an animation is running. The flag starts true, turns false on start and back to
 * true on end; repeats leave it as it is.
 */
package dk.garlarex.mobilbillet.utils;

import android.view.animation.Animation;

public class AnimationCompleteListener implements Animation.AnimationListener {
    private boolean mAllowAnimation = true;

    @Override
    public void onAnimationStart(Animation animation) {
        mAllowAnimation = false;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mAllowAnimation = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public boolean isAnimationAllowed() {
        return mAllowAnimation;
    }
}
