/*
 * Navigation drawer view that hosts the main menu list and turns a menu click into a callback that
 * is delivered only after the drawer has finished closing. A click from MainMenuAdapter locks and
 * closes the drawer and parks the item in ScreenChangeDrawerListener; onDrawerClosed then unlocks
 * the drawer and forwards the item to the listener set from outside. While attached, the view also
 * rebinds its rows whenever the account manager's profile storage emits. setDrawer and
 * setNavigationItemFetcher must be called before clicks, refreshes or selection calls reach the
 * menu.
 */
package dk.garlarex.mobilbillet.navigation;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItemFetcher;
import dk.garlarex.mobilbillet.utils.ViewUtils;

import rx.Subscription;
import rx.functions.Action1;

public class MainNavigationView extends NavigationView implements OnNavigationMenuClickListener {

    /**
     * Holds at most one pending item, set by onMenuItemClicked and consumed by the next
     * onDrawerClosed.
     */
    private static class ScreenChangeDrawerListener extends DrawerLayout.SimpleDrawerListener {

        private OnNavigationMenuClickListener navigationMenuClickListener;
        private NavigationItem navigationItem;
        private DrawerLayout drawer;

        @Override
        public void onDrawerOpened(View drawerView) {
            ViewUtils.hideKeyboard(drawerView.getContext(), drawerView);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Undoes the LOCK_MODE_LOCKED_CLOSED set when the item was clicked, so the user can
            // open the drawer again.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (navigationMenuClickListener != null && navigationItem != null) {
                navigationMenuClickListener.onMenuItemClicked(navigationItem);
            }
            // Cleared after forwarding, so a later close with no click in between reports nothing.
            navigationItem = null;
        }

        public void setNavigationItem(NavigationItem navigationItem) {
            this.navigationItem = navigationItem;
        }

        public void setOnNavigationMenuClickListener(OnNavigationMenuClickListener listener) {
            this.navigationMenuClickListener = listener;
        }

        public void setDrawer(DrawerLayout drawer) {
            this.drawer = drawer;
        }
    }

    private RecyclerView mMainMenu;
    private DrawerLayout mDrawer;
    private Subscription mSubscription;
    private ScreenChangeDrawerListener screenChangeListener;
    private NavigationItemFetcher navigationItemFetcher;

    public MainNavigationView(Context context) {
        this(context, null);
    }

    public MainNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflated with attachToRoot false and then added explicitly, so the layout becomes one
        // child of this NavigationView.
        View inflatedLayout = LayoutInflater.from(context).inflate(R.layout.actionbar_navigation_main, this, false);
        addView(inflatedLayout);

        screenChangeListener = new ScreenChangeDrawerListener();
    }

    public void setDrawer(DrawerLayout drawer) {
        mDrawer = drawer;
        screenChangeListener.setDrawer(drawer);
        // The drawer listener is what delivers clicks, so without this call no click reaches the
        // outer listener.
        mDrawer.addDrawerListener(screenChangeListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Each profile emission rebinds the menu so rows that depend on login state update;
            // refresh needs the adapter created by setNavigationItemFetcher.
            mSubscription = MBApp.getAccountManager(getContext()).getProfileStorage().subscribe(new Action1<CustomerModel>() {
                @Override
                public void call(CustomerModel customerModel) {
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // In edit mode onAttachedToWindow made no subscription.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    public void setNavigationItemFetcher(NavigationItemFetcher navigationItemFetcher) {
        this.navigationItemFetcher = navigationItemFetcher;
        initMainMenu();
    }

    private void initMainMenu() {
        mMainMenu = (RecyclerView) findViewById(R.id.main_menu);
        MainMenuAdapter adapter = new MainMenuAdapter(MBApp.getAccountManager(getContext()), navigationItemFetcher);
        adapter.setOnNavigationMenuClickListener(this);
        // Position 0 is selected before the adapter is attached, so the first bind already
        // highlights it.
        adapter.selectItem(0);
        mMainMenu.setAdapter(adapter);
    }

    public void refresh() {
        mMainMenu.getAdapter().notifyDataSetChanged();
    }

    /**
     * The outer listener is stored on the drawer listener, not on the adapter, which is why
     * callbacks wait for the drawer to close.
     */
    public void setOnNavigationMenuClickListener(OnNavigationMenuClickListener listener) {
        screenChangeListener.setOnNavigationMenuClickListener(listener);
    }

    @Override
    public void onMenuItemClicked(NavigationItem navigationItem) {
        // Locking closed stops the user from reopening the drawer while it closes with an item
        // pending.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawer.closeDrawer(GravityCompat.START);
        screenChangeListener.setNavigationItem(navigationItem);
    }

    public void selectNavigationItem(int index) {
        ((MainMenuAdapter) mMainMenu.getAdapter()).selectItem(index);
    }

    public void flashNavigationItem(int index) {
        ((MainMenuAdapter) mMainMenu.getAdapter()).flashItem(index);
    }

    public int getSelectedMenuItemPosition() {
        return ((MainMenuAdapter) mMainMenu.getAdapter()).getSelectedIndex();
    }

    /**
     * Passes the adapter's stored position straight to the fetcher, including -1 when nothing is
     * selected.
     */
    public NavigationItem getSelectedMenuItem() {
        int selectedItemPosition = ((MainMenuAdapter) mMainMenu.getAdapter()).getSelectedIndex();
        return navigationItemFetcher.getNavigationItem(selectedItemPosition);
    }
}
