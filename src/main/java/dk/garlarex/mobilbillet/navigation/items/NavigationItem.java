/*
 * Contract shared by every navigation menu entry: a title string, a menu icon, any travel icons, a
 * slot number and an action that switches screens. NavigationItemFetcher stores implementations by
 * getPosition, so slots must be unique.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;

public interface NavigationItem {

    @StringRes
    public int getTitleRes();

    @DrawableRes
    public int getIconRes();

    /**
     * Drawable ids for travel modes. The shown implementations return an empty array, never null,
     * when there are none.
     */
    public int[] getTravelIconResources();

    /**
     * Used as the key in NavigationItemFetcher's SparseArray, so two items with the same slot
     * would overwrite each other there.
     */
    public int getPosition();

    /**
     * In the shown implementations, this returns true when a screen was shown, in which case the
     * listener is notified. It returns false when nothing changed: a disabled flag, no login, or a
     * pending logout confirmation.
     */
    public boolean goToScreen(@NonNull AppCompatActivity activity, @Nullable OnNavigationItemChangeListener listener);

    public interface OnNavigationItemChangeListener {
        void onNavigationItemChanged(@NonNull NavigationItem item);
    }
}
