/*
 * Navigation menu entry that lists the user's clipcards, kept in the fetcher's authorized set. It
 * shows a MyClipcardsListFragment and notifies the listener. An extra overload lets callers pass a
 * message that goes to the fragment factory, while the interface method passes none.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.my.clipcards.MyClipcardsListFragment;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class MyClipcardsNavigationItem implements NavigationItem {
    @Override
    public int getTitleRes() {
        return R.string.nav_profile_my_clipcards;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sidemenu_my_clipcards;
    }

    @Override
    public int[] getTravelIconResources() {
        return new int[]{};
    }

    @Override
    public int getPosition() {
        // Slot 8 with season cards and 7 without. For example, with the flag off, 8 - 1 = 7.
        return 8 - (BuildConfig.SEASON_CARD_ENABLED ? 0 : 1);
    }

    @Override
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener) {
        // The interface entry point delegates with a null message, so both paths share one
        // implementation.
        return goToScreen(activity, listener, null);
    }

    /**
     * The message may be null. It goes only to MyClipcardsListFragment.newInstance, and the result
     * is always true.
     */
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener, @Nullable String message) {
        // A factory builds the fragment here instead of a constructor, because the message has to
        // reach the fragment.
        Fragment fragment = MyClipcardsListFragment.newInstance(message);
        ViewUtils.showFragment(activity.getSupportFragmentManager(), fragment);

        if (listener != null)
            listener.onNavigationItemChanged(this);

        return true;
    }
}
