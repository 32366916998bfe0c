/*
 * Confirmation dialog for logging out, built on StyledDialog: the title, message and two buttons
 * are set once the view exists, and approval is reported through an optional Listener.
 */
package dk.garlarex.mobilbillet.navigation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;

public class LogoutDialog extends StyledDialog {

    private Listener listener;

    public static LogoutDialog newInstance() {
        return new LogoutDialog();
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.logout_dialog_title);
        setDescription(R.string.logout_dialog_message);

        // Notifies the listener, if one is set, before dismissing; the negative button below only
        // dismisses, so declining reports nothing.
        setActionPositive(R.string.logout_dialog_positive, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onLogoutApproved();
                }
                dismiss();
            }
        });

        setActionNegative(R.string.logout_dialog_negative, new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Uses the class's simple name as the fragment tag.
     */
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, getClass().getSimpleName());
    }

    /**
     * Can be set before or after showing, since the click handler reads the field at click time.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onLogoutApproved();
    }
}
