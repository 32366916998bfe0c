package dk.garlarex.mobilbillet.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import dk.garlarex.mobilbillet.R;

public final class ViewUtils {

    private static final String TAG = "ViewUtils";

    private static final float MAX_WIDTH_PERCENTAGE = 0.97f;
    private static final float MAX_HEIGHT_PERCENTAGE = 0.85f;

    private ViewUtils(){}

    /**
     * Lock the width of a dialog, so it stays consistent when switching content
     */
    public static void lockDialogWidth(@NonNull Dialog dialog) {
        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        // A dialog may have no window yet, and then nothing is changed.
        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // Width is 97% of the visible display frame, which excludes the status bar, so the
            // dialog keeps this size whatever content it shows.
            layoutParams.width = (int) (displayRectangle.width() * MAX_WIDTH_PERCENTAGE);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Lock the height of a dialog, so it stays consistent when switching content
     */
    public static void lockDialogHeight(@NonNull Dialog dialog) {
        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // Height is 85% of the visible display frame; the width and other window attributes
            // are copied unchanged.
            layoutParams.height = (int) (displayRectangle.height() * MAX_HEIGHT_PERCENTAGE);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Hide keyboard
     */
    public static void hideKeyboard(Context context, View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns the top of a {@link View} relative to its root view.
     */
    public static int getRelativeTop(View view) {
        // Adds parent offsets recursively up to the child of the root view; a view that is itself
        // the root or is detached has no View parent, and the cast would fail.
        if (view.getParent() == view.getRootView())
            return view.getTop();
        else
            return view.getTop() + getRelativeTop((View) view.getParent());
    }

    /**
     * Util method for showing a clear button and allow the user to clear the text the {@link EditText}
     * and Handling of clear button.
     *
     * @param editText              to add text watcher to.
     * @param clearButton           the clear button.
     * @param textChangeActionListener onAfterClearEditTextChanged() will be called after text of {@link EditText} has changed
     *                                 we always add a function to handle event or else just create empty function
     */
    public static void setUpClearButtonEditText(final EditText editText, final View clearButton, @NonNull final TextChangeActionListener textChangeActionListener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener fires on every text change, including the clear button setting
                // empty text, before visibility is updated.
                textChangeActionListener.onAfterClearEditTextChanged();
                // The button is hidden only while the field is empty, so it never appears for a
                // field that is already clear.
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * Util method for show fragment
     */
    public static void showFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        showFragment(fragmentManager, fragment, null);
    }

    /**
     * Util method for show fragment
     */
    public static void showFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @Nullable String tag) {
        AppLog.debug(TAG, "showFragment(" + fragment.getClass().getSimpleName() + ")");

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever is in fragment_container and adds no back stack entry, so Back does
        // not return to the previous fragment.
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
        fragmentTransaction.commit();

        // Runs the replace at once so the new fragment is attached when this returns; commit would
        // otherwise be queued, and commit throws if state is already saved.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Listener used when listen to text change
     */
    public interface TextChangeActionListener {
        void onAfterClearEditTextChanged();
    }
}
