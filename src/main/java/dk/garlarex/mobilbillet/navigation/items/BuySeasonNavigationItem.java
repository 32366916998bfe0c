/*
 * Navigation menu entry for buying season cards, whose behaviour is gated by
 * BuildConfig.SEASON_CARD_ENABLED. It holds slot 4 and lists both train and bus travel icons. When
 * the flag is on, it shows a new BuySeasonCardStartFragment and notifies the listener; when the
 * flag is off, it does nothing and reports that the tap was not handled.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.season.BuySeasonCardStartFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class BuySeasonNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_buy_season_card;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_buy_season_card;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{R.drawable.ic_train, R.drawable.ic_bus};
    }

    @Override
    public int getPosition() {
        // Slot 4 is the slot the later entries adjust around. With the flag off, the fetcher skips
        // this item, and each entry from Help onward subtracts one so that the slots stay
        // gap-free.
        return 4;
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        // Starting at false means that with the flag off no fragment is shown, the listener is not
        // called, and the caller gets false back.
        boolean consumed = false;
        if (BuildConfig.SEASON_CARD_ENABLED) {
            Fragment fragment = new BuySeasonCardStartFragment();
            ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

            if (listener != null)
                listener.onNavigationItemChanged(this);

            consumed = true;
        }
        return consumed;
    }
}
