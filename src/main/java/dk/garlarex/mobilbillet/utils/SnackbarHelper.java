/*
 * Shows error and success banners as Snackbars, but only when the given view is non-null and
 * attached to a window; otherwise nothing happens. Each banner gets a coloured background and a
 * white-tinted icon placed before the text. It also gets tap-to-dismiss, an optional callback, and
 * a behavior that blocks swiping, and its message is announced for accessibility. The two-argument
 * overloads pass a null callback. checkEmptyEditTextAndShowError uses showError to report an empty
 * field.
 */
package dk.garlarex.mobilbillet.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;

/**
 * Helper to make {@link Snackbar} show.
 * Automatic assign of background depending on show type
 */
public class SnackbarHelper {

    /**
     * Used as a custom Snackbar duration in milliseconds, so each banner stays for seven seconds
     * unless tapped.
     */
    private static final int VALIDATION_BANNER_DURATION = 7000;

    public static void showError(@Nullable View view, String message, @Nullable Snackbar.Callback callback) {

        // A null or detached view is silently skipped, so callers get no banner and no callback in
        // that case.
        if (view != null && ViewCompat.isAttachedToWindow(view)) {

            Context context = view.getContext();

            ImageView iconView = new ImageView(context);
            int color = ContextCompat.getColor(context, R.color.snackbar_error);
            iconView.setImageResource(R.drawable.ic_cross_thin);
            iconView.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint

            final Snackbar snack = Snackbar.make(view, message, VALIDATION_BANNER_DURATION);
            ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);  // Show multiline
            // The casts rely on the design library's Snackbar layout, whose first child is the
            // horizontal layout holding the message text.
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
            // Centers the icon and text vertically inside the Snackbar's horizontal content layout.
            ((LinearLayout) layout.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundColor(color);
            ((LinearLayout) layout.getChildAt(0)).addView(iconView, 0);
            // Tapping anywhere on the banner dismisses it. snack is final so the listener can
            // reach it.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snack.dismiss();
                }
            });

            if (callback != null) {

                // setCallback replaces any earlier callback instead of adding one.
                snack.setCallback(callback);
            }

            // Registered before show() so the behavior is swapped on the first layout pass after
            // the banner is attached.
            unswipeable(snack.getView());

            view.announceForAccessibility(message);
            snack.show();
        }
    }

    /**
     * Same steps as showError, but with the success colour and check icon, and without raising the
     * message's line limit.
     */
    public static void showSuccess(@Nullable View view, String message, @Nullable Snackbar.Callback callback) {

        if (view != null && ViewCompat.isAttachedToWindow(view)) {

            Context context = view.getContext();

            ImageView iconView = new ImageView(context);
            int color = ContextCompat.getColor(context, R.color.snackbar_success);
            iconView.setImageResource(R.drawable.ic_check_thin);
            iconView.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint

            final Snackbar snack = Snackbar.make(view, message, VALIDATION_BANNER_DURATION);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
            ((LinearLayout) layout.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundColor(color);
            ((LinearLayout) layout.getChildAt(0)).addView(iconView, 0);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snack.dismiss();
                }
            });

            if (callback != null) {

                snack.setCallback(callback);
            }

            unswipeable(snack.getView());

            view.announceForAccessibility(message);
            snack.show();
        }
    }

    public static void showError(@Nullable View view, String message) {

        showError(view, message, null);
    }

    public static void showSuccess(@Nullable View view, String message) {

        showSuccess(view, message, null);
    }

    public static boolean checkEmptyEditTextAndShowError(@NonNull EditText edit, String errorMessage) {

        // Only a length of zero counts as empty, so whitespace passes. The method returns true
        // even when showError skips a detached field.
        if (edit.getText().length() == 0) {
            showError(edit, errorMessage);
            // Moves focus to the empty field so the user lands on it.
            edit.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Prevents the Snackbar from being swiped away by replacing its
     * CoordinatorLayout behavior after the first layout pass.
     *
     * @param layout Snackbar layout
     */
    private static void unswipeable(final View layout) {

        // The layout params only become CoordinatorLayout.LayoutParams once the Snackbar is added
        // to its parent, which is why the change waits for a global layout.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // Under a parent that is not a CoordinatorLayout, the params are left unchanged.
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
                    coordinatorParams.setBehavior(new DisableSwipeBehavior());
                    layout.setLayoutParams(coordinatorParams);
                }

                // removeOnGlobalLayoutListener exists from API 16; older versions use the
                // deprecated name. Removing the listener keeps this a one-time change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                } else {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * The base Behavior handles no touch events, so installing it in place of the Snackbar's own
     * behavior removes swipe-to-dismiss.
     */
    static class DisableSwipeBehavior extends CoordinatorLayout.Behavior<View> {

    }
}
