/*
 * Navigation menu entry for the user's favourites, placed among the entries the fetcher keeps for
 * signed-in users. It shows a new FavoritesListFragment and notifies the listener, and it has no
 * travel icons.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.favorites.FavoritesListFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class FavoritesNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_profile_favorites;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_favorites;
    }

    @Override
    public int[] getTravelIconResources() {
        // An empty array rather than null marks that this entry has no travel icons.
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // The slot is 9 when season cards are enabled and 8 when they are not. For example, with
        // the flag off, 9 - 1 = 8, which closes the gap left by the missing slot 4 so the
        // fetcher's keys stay contiguous.
        return 9 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new FavoritesListFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
