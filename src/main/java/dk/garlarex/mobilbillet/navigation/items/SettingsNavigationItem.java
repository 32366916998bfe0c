/*
 * Navigation menu entry for account settings, kept in the fetcher's authorized set. It shows a new
 * SettingsFragment and notifies the listener only when the account manager reports a signed-in
 * user; otherwise it leaves the screen unchanged.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.settings.SettingsFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class SettingsNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_profile_settings;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_settings;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 10 with season cards and 9 without, which is just below Logout's slot.
        return 10 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        boolean consumed = false;
        // The login check happens at navigation time through MBApp's account manager, so a stale
        // menu cannot open settings for a signed-out user.
        if (MBApp.getAccountManager(activity).isLoggedIn()) {
            Fragment fragment = new SettingsFragment();
            ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

            if (listener != null)
                listener.onNavigationItemChanged(this);

            consumed = true;
        }
        // False means the user was not signed in and neither the fragment nor the listener was
        // touched.
        return consumed;
    }
}
