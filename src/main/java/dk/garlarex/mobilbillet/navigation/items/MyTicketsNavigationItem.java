/*
 * Navigation menu entry that lists the user's tickets, and the first of the fetcher's authorized
 * slots. Its title depends on the season-card flag. Selecting it shows a MyTicketsListFragment,
 * optionally built with a message, and then notifies the listener.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsListFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class MyTicketsNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        // Two string resources are used so the title can differ when season cards are disabled.
        // The choice is made on every call from the build flag.
        return BuildConfig.SEASON_CARD_ENABLED ? R.string.nav_profile_my_tickets : R.string.nav_profile_my_tickets_no_season;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_my_tickets;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 7 with season cards and 6 without. Either value equals the number of public items,
        // so this entry is the first key the fetcher looks up in its authorized set.
        return 7 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        // Delegates with a null message. The overload below does the actual work.
        return goToScreen(activity, listener, null);
    }

    /**
     * Passes the optional message to MyTicketsListFragment.newInstance, shows the fragment,
     * notifies the listener if one is given, and always returns true.
     */
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener, @Nullable String message) {
        Fragment fragment = MyTicketsListFragment.newInstance(message);
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
