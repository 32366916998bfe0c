package dk.garlarex.mobilbillet.utils.keyboard;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Utility class, for notifying when the soft keyboard is showing
 */
public interface KeyboardObserver
{
    interface Listener
    {
        /**
         * Called from layout passes, so it can fire many times for a single opening of the
         * keyboard.
         */
        void onKeyboardOpen();
    }
    /**
     * Observe if the system intend to show keyboard for the given {@link android.view.View}
     * @param view given {@link android.view.View}
     */
    void observeOnView(@NonNull View view);
}
