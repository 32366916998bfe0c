/*
 * Navigation menu entry for the home screen at slot 0, the lowest key the fetcher stores. It has
 * no travel icons, and selecting it shows a new HomeMainFragment and then notifies the optional
 * listener.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.welcome.HomeMainFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class WelcomeNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_welcome;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_welcome;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 0 is fixed and comes before the season-card slot, so the flag never shifts it.
        return 0;
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new HomeMainFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
