/*
 * Adapter for the navigation drawer's menu list, backed by a NavigationItemFetcher and an
 * AccountManager. Row count and layout depend on login state: when logged in, the full list is
 * shown with a header row at the logged-in item count; when logged out, only the logged-out items
 * are shown. Selection and a one-time flash are held as positions, and setting either triggers a
 * full rebind in which each regular row redraws its texts, icons, divider and highlight from those
 * positions. Clicks go to an optional listener.
 */
package dk.garlarex.mobilbillet.navigation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItemFetcher;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.MainMenuItemViewHolder> {

    public final int VIEW_TYPE_HEADER = 0;
    public final int VIEW_TYPE_REGULAR = 1;

    class MainMenuItemViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private NavigationItem navigationItem;

        public MainMenuItemViewHolder(View view) {
            super(view);
            this.view = view;
        }

        /**
         * Looks up the item for this adapter position from the fetcher; a null item returns early
         * and leaves the row's views as they were last bound.
         */
        public void init(int position) {
            navigationItem = navigationItemFetcher.getNavigationItem(position);
            if (navigationItem == null) {
                return;
            }
            boolean isLoggedIn = accountManager.isLoggedIn();
            // When logged in, the row before the header (one before the logged-in count) and the
            // final row both show a bottom divider.
            boolean isLastItem = isLoggedIn ? (position == getItemCount() - 1 || position == navigationItemFetcher.getLoggedInItemCount() - 1) : position == getItemCount() - 1;
            view.findViewById(R.id.bottom_divider).setVisibility(isLastItem ? View.VISIBLE : View.GONE);
            // Rebinding every row after the callback redraws them with whatever selected and flash
            // positions hold at that moment.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigationMenuClickListener != null) {
                        navigationMenuClickListener.onMenuItemClicked(navigationItem);
                    }
                    notifyDataSetChanged();
                }
            });
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(navigationItem.getIconRes());
            ((TextView) view.findViewById(R.id.title)).setText(navigationItem.getTitleRes());
            ((TravelIconContainerView) view.findViewById(R.id.icon_container)).setUpTravelIcons(navigationItem.getTravelIconResources());
            setSelected(position == selectedIndex);
            final int backgroundColor = ContextCompat.getColor(view.getContext(), R.color.navigation_item_background);
            // Reset to the plain colour on each bind, since a recycled view can still carry a
            // colour left by an earlier flash animation.
            view.setBackgroundColor(backgroundColor);
            if (position == flashIndex) {
                final int foregroundColor = ContextCompat.getColor(view.getContext(), R.color.primary_foreground_color);
                // Animates the view's backgroundColor property with ArgbEvaluator so the two
                // colour ints blend per channel. With 5 repeats in REVERSE mode it runs 6 passes
                // of 300 ms, 1800 ms in all, ending back on the background colour.
                ValueAnimator colorAnim = ObjectAnimator.ofInt(view, "backgroundColor", backgroundColor, foregroundColor);
                colorAnim.setDuration(300);
                colorAnim.setEvaluator(new ArgbEvaluator());
                colorAnim.setRepeatCount(5);
                colorAnim.setRepeatMode(ValueAnimator.REVERSE);
                colorAnim.start();
                // Cleared at once so later rebinds, such as from scrolling or the next notify, do
                // not flash the row again.
                flashIndex = -1;
            }
        }

        public void setSelected(boolean enable) {
            int primaryTextColor = ContextCompat.getColor(view.getContext(), R.color.primary_text_color);
            int primaryForegroundColor = ContextCompat.getColor(view.getContext(), R.color.primary_foreground_color);
            // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not
            // shift when selection changes.
            view.findViewById(R.id.selection_indicator).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.icon)).setColorFilter(enable ? primaryForegroundColor : Color.TRANSPARENT);
            ((TextView) view.findViewById(R.id.title)).setTextColor(enable ? primaryForegroundColor : primaryTextColor);
        }
    }

    private final AccountManager accountManager;
    private final NavigationItemFetcher navigationItemFetcher;
    private OnNavigationMenuClickListener navigationMenuClickListener;
    /**
     * A value of -1 means no row is selected or flashing, since no position matches it.
     */
    private int selectedIndex = -1;
    private int flashIndex = -1;

    public MainMenuAdapter(AccountManager accountManager, NavigationItemFetcher navigationItemFetcher) {
        this.accountManager = accountManager;
        this.navigationItemFetcher = navigationItemFetcher;
    }

    public void setOnNavigationMenuClickListener(OnNavigationMenuClickListener listener) {
        this.navigationMenuClickListener = listener;
    }

    public void selectItem(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void flashItem(int index) {
        flashIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is used only while logged in, at index getLoggedInItemCount; when logged out,
        // every row is regular. For example, with 4 logged-in items, position 4 is the header.
        boolean showHeader = position == navigationItemFetcher.getLoggedInItemCount();
        return accountManager.isLoggedIn() && showHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_REGULAR;
    }

    @Override
    public MainMenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = viewType == VIEW_TYPE_HEADER ? R.layout.item_menu_navigation_header : R.layout.item_menu_navigation;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new MainMenuItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MainMenuItemViewHolder holder, int position) {
        // Header rows get no binding and show their layout as inflated.
        if (getItemViewType(position) == VIEW_TYPE_REGULAR) {
            holder.init(position);
        }
    }

    @Override
    public int getItemCount() {
        // Must agree with getItemViewType and init, which also read isLoggedIn on each call.
        return accountManager.isLoggedIn() ? navigationItemFetcher.getCount() : navigationItemFetcher.getLoggedOutItemCount();
    }
}
