/*
 * Navigation menu entry that opens the help screen. It has no travel icons, takes slot 5 or 4
 * depending on the season-card flag, and on selection shows a new HelpFragment and notifies the
 * listener, if one is given.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.help.HelpFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class HelpNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_help;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_help;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 5 with season cards and 4 without. In the second case, Help takes over slot 4,
        // which BuySeason would otherwise hold.
        return 5 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new HelpFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
