/*
 * Callback that receives the NavigationItem chosen from the main menu.
 */
package dk.garlarex.mobilbillet.navigation;

import dk.garlarex.mobilbillet.navigation.items.NavigationItem;

public interface OnNavigationMenuClickListener {
    void onMenuItemClicked(NavigationItem navigationItem);
}
