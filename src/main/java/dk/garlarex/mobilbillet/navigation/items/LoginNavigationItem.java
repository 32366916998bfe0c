/*
 * Navigation menu entry that opens the login screen, held as the last of the entries the fetcher
 * keeps for signed-out users. It shows a new LoginMainFragment under a fixed tag and then notifies
 * the listener. LogoutNavigationItem also uses it to return to login after signing out.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.login.LoginMainFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class LoginNavigationItem implements NavigationItem {
    /**
     * Public so that other code can use the same string this item passes to showFragment as the
     * login fragment's tag.
     */
    public static final String FRAGMENT_LOGIN_TAG = "tag.fragment_login";

    @Override
    public int getTitleRes() {
        return R.string.nav_login;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_login;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 6 with season cards and 5 without. Either way it is the highest key in the
        // fetcher's public set, one below the first authorized slot.
        return 6 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        Fragment fragment = new LoginMainFragment();
        // Unlike the other entries, this one uses the showFragment overload that takes a tag,
        // passing FRAGMENT_LOGIN_TAG.
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment, FRAGMENT_LOGIN_TAG);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
