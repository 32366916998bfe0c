/*
 * Navigation menu entry that signs the user out after they confirm. Selecting it only opens a
 * LogoutDialog. When the user approves, the account manager logs out and control passes to
 * LoginNavigationItem, which shows the login screen and notifies the same listener. It sits in the
 * last authorized slot and has no travel icons.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.navigation.LogoutDialog;

public class LogoutNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_profile_logout;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_logout;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 11 with season cards and 10 without, making it the highest key the fetcher stores.
        return 11 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull final AppCompatActivity activity, @Nullable final OnNavigationItemChangeListener listener) {
        // The parameters are final so that the anonymous listener below can capture activity and
        // listener for use when the dialog is approved.
        final LogoutDialog dialog = LogoutDialog.newInstance();
        dialog.setListener(new LogoutDialog.Listener() {
            @Override
            public void onLogoutApproved() {
                // The logout runs before the navigation, so the login screen is shown only after
                // the account is signed out.
                MBApp.getAccountManager(activity).logoutImmediate();

                // Move to login
                LoginNavigationItem loginItem = new LoginNavigationItem();
                // The caller's listener is passed through, so it receives the Login item rather
                // than this one once the switch happens.
                loginItem.goToScreen(activity, listener);
            }
        });
        dialog.show(activity.getSupportFragmentManager());

        // Returns false because showing the dialog does not change the screen, and nothing changes
        // at all if the user never approves.
        return false;
    }
}
