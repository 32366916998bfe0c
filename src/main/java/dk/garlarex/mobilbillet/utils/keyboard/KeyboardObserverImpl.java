package dk.garlarex.mobilbillet.utils.keyboard;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Default implementation of the {@link dk.garlarex.mobilbillet.utils.keyboard.KeyboardObserver}
 */
public class KeyboardObserverImpl implements KeyboardObserver
{
    /**
     * Share of the root view's height that the observed view must have lost before the keyboard
     * counts as open.
     */
    public static final float KEYBOARD_SIZE_IN_SCREEN = 0.3f;
    private final Listener listener;

    /**
     * Creates new instance of this class, with given {@link dk.garlarex.mobilbillet.utils.keyboard.KeyboardObserver.Listener}
     * @param listener to notify when showing keyboard is intended
     */
    public KeyboardObserverImpl(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void observeOnView(@NonNull final View view) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The float cast keeps integer division from rounding the ratio to 0. For example,
                // a 1200 px view in a 1920 px root gives 0.625, so 0.375 is lost, which is at
                // least 0.3 and counts as open.
                float spaceInScreen = (float)view.getHeight() / view.getRootView().getHeight();
                // This runs on every layout pass while the condition holds, not only when the
                // keyboard first appears.
                if (1 - spaceInScreen >= KEYBOARD_SIZE_IN_SCREEN) {
                    listener.onKeyboardOpen();
                }
            }
        });
    }
}
