package dk.garlarex.mobilbillet.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view half a turn around its vertical axis; at the halfway point the front view
 * is hidden and the back view shown, so the other side comes into sight.
 */
public class FlipAnimation extends Animation {

    /**
     * Milliseconds for the whole half turn; the sides swap at 250.
     */
    private static final long DURATION = 500;

    private View fromView;
    private View toView;
    private boolean forward = true;

    private Camera camera;
    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(DURATION);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips back the other way: the back view is hidden and the front view shown.
     */
    public void reverse() {
        // Call before the animation starts. Swapping the views lets the same halfway switch bring
        // the front back, and leaving the angle positive turns the other way.
        forward = false;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The turn pivots on the centre of the animated view, whose own size initialize receives.
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: at 0.75 this is 135 degrees, then -45 below, so the other side shows turned 45
        // degrees short of face-on.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // Second half: the other side is shown, turned from edge-on back to face-on
            degrees -= 180f;
            // Set again on every frame past the halfway point, not only once.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Camera turns about the origin. Moving the centre to the origin first and back afterwards
        // makes the view turn about its own centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
