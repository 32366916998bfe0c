/*
 * Navigation menu entry that opens the clipcard purchase start screen. It sits at slot 3, lists
 * only the bus travel icon, and after showing a new BuyClipcardStartFragment through
 * ViewUtils.showFragment it notifies the optional listener.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardStartFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class BuyClipcardNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_buy_clipcard;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_buyclipcard;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{R.drawable.ic_bus};
    }

    @Override
    public int getPosition() {
        // The fixed slot 3 ignores the season-card flag because it comes before BuySeason's slot
        // 4, and only the slots after that one shift when the flag is off.
        return 3;
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new BuyClipcardStartFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
