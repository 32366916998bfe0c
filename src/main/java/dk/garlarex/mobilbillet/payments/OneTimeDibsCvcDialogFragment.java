/*
 * Shows a card-security-code notice at most once per app install, tracked by a boolean in a
 * private SharedPreferences file. The dialog has only a title, a message and one button that
 * dismisses it.
 */
package dk.garlarex.mobilbillet.payments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import dk.garlarex.mobilbillet.R;

public class OneTimeDibsCvcDialogFragment extends DialogFragment {
    /**
     * The flag is written right after show() is requested, not when the dialog is closed, so a
     * notice that is interrupted before the user sees it is still never shown again. apply() saves
     * in the background.
     */
    public static final void showIfNeeded(Context context, FragmentManager fragmentManager) {
        final SharedPreferences preferences = context.getSharedPreferences("one_time_dibs_cvc_alert", Context.MODE_PRIVATE);
        final String wasShownKey = "was_shown";
        boolean wasShown = preferences.getBoolean(wasShownKey, false);
        if (!wasShown) {
            new OneTimeDibsCvcDialogFragment().show(fragmentManager, "OneTimeDibsCvcDialogFragmentTag");
            preferences.edit().putBoolean(wasShownKey, true).apply();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.one_time_cvc_dibs_alert_title)
                .setMessage(R.string.one_time_cvc_dibs_alert_message)
                .setPositiveButton(R.string.one_time_cvc_dibs_alert_ok_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The OK button only closes the dialog; the "shown" flag was already
                            // saved when the dialog was shown.
                            dismiss();
                        }
                    }
                )
                .create();
    }
}
