/*
 * Builds the navigation menu's entries once and looks them up by slot. Entries for signed-out
 * users and entries for signed-in users are stored in two SparseArrays keyed by each item's
 * getPosition. Lookup picks the first map below the first map's size and the second map above it,
 * which relies on the slots being contiguous and on the authorized slots coming right after the
 * public ones.
 */
package dk.garlarex.mobilbillet.navigation.items;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.garlarex.mobilbillet.BuildConfig;

public class NavigationItemFetcher {
    /**
     * Public entries keyed 0 to 6 with season cards, or 0 to 5 without.
     */
    private final SparseArray<NavigationItem> items;
    /**
     * Entries for signed-in users, keyed 7 to 11 with season cards or 6 to 10 without.
     */
    private final SparseArray<NavigationItem> authorizedItems;

    public NavigationItemFetcher() {
        items = new SparseArray<>();
        putItem(items, new WelcomeNavigationItem());
        putItem(items, new BuyTicketNavigationItem());
        putItem(items, new BuyEventNavigationItem());
        putItem(items, new BuyClipcardNavigationItem());
        // BuySeason is skipped when the flag is off. The later items then use slots one lower, so
        // no key is left empty.
        if (BuildConfig.SEASON_CARD_ENABLED) putItem(items, new BuySeasonNavigationItem());
        putItem(items, new HelpNavigationItem());
        putItem(items, new LoginNavigationItem());

        authorizedItems = new SparseArray<>();
        putItem(authorizedItems, new MyTicketsNavigationItem());
        putItem(authorizedItems, new MyClipcardsNavigationItem());
        putItem(authorizedItems, new FavoritesNavigationItem());
        putItem(authorizedItems, new SettingsNavigationItem());
        putItem(authorizedItems, new LogoutNavigationItem());
    }

    private void putItem(SparseArray<NavigationItem> items, NavigationItem item) {
        // SparseArray.put replaces any existing entry for the same key, so each position must
        // belong to one item.
        items.put(item.getPosition(), item);
    }

    @Nullable
    public NavigationItem getNavigationItem(int position) {
        // Worked example with season cards enabled (7 public, 5 authorized, count 12): position 3
        // is below 7, so it reads items and returns BuyClipcard; position 8 reads authorizedItems
        // and returns MyClipcards; -1 returns null. A key with no entry in the map it checks also
        // yields null from SparseArray.get.
        return (position < 0 || position > getCount()) ?
                null :
                (position < items.size()) ?
                    items.get(position) :
                    authorizedItems.get(position);
    }

    public int getCount() {
        return items.size() + authorizedItems.size();
    }

    public int getAuthorizedItemCount() {
        return authorizedItems.size();
    }

    /**
     * Counts the public entries minus one for the login item. For example, with season cards
     * enabled this is 7 - 1 = 6.
     */
    public int getLoggedInItemCount() {
        return items.size() - 1; // Without login
    }

    public int getLoggedOutItemCount() {
        return items.size();
    }
}
