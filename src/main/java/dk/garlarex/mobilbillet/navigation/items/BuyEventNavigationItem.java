/*
 * Navigation menu entry for buying event tickets, held at slot 2 with the bus as its only travel
 * icon. Selecting it shows a new BuyEventTicketFragment through ViewUtils.showFragment and then
 * reports this item to the listener, if one is given.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.event.BuyEventTicketFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class BuyEventNavigationItem implements NavigationItem {
    /**
     * Public so other code can refer to this entry's slot without a hard-coded number. getPosition
     * returns it, which keeps slot 2 defined in one place.
     */
    public static final int POSITION = 2;

    @Override
    public int getTitleRes() {
        return R.string.nav_buy_event;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_buyevent;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{R.drawable.ic_bus};
    }

    @Override
    public int getPosition() {
        return POSITION;
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new BuyEventTicketFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
