/*
 * Navigation menu entry for buying a single ticket. It holds slot 1, directly after the welcome
 * entry, and lists the bus as its travel icon. Selecting it shows a new BuyTicketStartFragment and
 * then tells the optional listener that this item is now current.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.ticket.BuyTicketStartFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class BuyTicketNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_buy_ticket;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_buyticket;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{R.drawable.ic_bus};
    }

    @Override
    public int getPosition() {
        // Slot 1 is fixed because it comes before the season-card slot 4, so the flag never moves
        // it.
        return 1;
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new BuyTicketStartFragment();
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
