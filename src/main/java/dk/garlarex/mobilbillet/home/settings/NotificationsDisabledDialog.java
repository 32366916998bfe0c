/*
 * Once its view exists, the styled dialog is filled with the notifications-disabled title, the
 * description and a single positive button.
 */
package dk.garlarex.mobilbillet.home.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;

/**
 * Tells the user that notifications are turned off for the app, so push messages cannot be shown.
 */
public class NotificationsDisabledDialog extends StyledDialog {

    public static NotificationsDisabledDialog getInstance() {
        return new NotificationsDisabledDialog();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.settings_notifications_disabled_title);
        setDescription(R.string.settings_notifications_disabled_description);
        // Passes no action for the only button, so pressing it runs no code of this class.
        setActionPositive(R.string.settings_notifications_disabled_ok, null);
    }

    /**
     * Uses the class's simple name as the fragment tag.
     */
    public void show(FragmentManager manager) {
        super.show(manager, getClass().getSimpleName());
    }
}
