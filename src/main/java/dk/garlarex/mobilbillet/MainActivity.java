/*
 * Hosts the toolbar, a start-side navigation drawer and the screen fragments, and sends each
 * screen change through NavigationItem.goToScreen with itself as both host and change listener.
 * Menu taps arrive in onMenuItemClicked, and the shown item reports back through
 * onNavigationItemChanged so the drawer highlights its position. A fresh start and a successful
 * login both show the welcome screen. While resumed it holds a profile subscription that can open
 * the password change dialog; onResume takes it and onPause drops it. Results of activities it
 * started are passed on to the login fragment when that fragment is present.
 */
package dk.garlarex.mobilbillet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.common.ActionBarTitleController;
import dk.garlarex.mobilbillet.login.LoginMainFragment;
import dk.garlarex.mobilbillet.navigation.MainNavigationView;
import dk.garlarex.mobilbillet.navigation.OnNavigationMenuClickListener;
import dk.garlarex.mobilbillet.navigation.items.BuyEventNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.LoginNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItemFetcher;
import dk.garlarex.mobilbillet.navigation.items.WelcomeNavigationItem;
import dk.garlarex.mobilbillet.utils.drawer.DrawerStateProvider;

import rx.Subscription;

/**
 * Launcher screen: the toolbar, the side menu in a drawer and the current screen's fragment. It
 * opens on the welcome screen.
 */
public class MainActivity extends MBActivity implements ActionBarTitleController, DrawerStateProvider,
        NavigationItem.OnNavigationItemChangeListener, OnNavigationMenuClickListener,
        LoginMainFragment.LoginFragmentListener {

    /**
     * The custom title view inside the toolbar; setActionBarTitle writes here because the built-in
     * title is hidden.
     */
    private TextView toolbarTitle;
    private DrawerLayout drawer;
    private MainNavigationView navigationView;
    /**
     * Replaced in every onResume and unsubscribed in onPause; the lifecycle always runs onResume
     * before onPause, so it is set by then.
     */
    private Subscription passwordChangeSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the action bar's own title so only toolbarTitle shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's home button; syncState below sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The first successful event list fetch asks once for the event item to blink.
                if (MBApp.get().needToBlinkEventMenu()) {
                    navigationView.flashNavigationItem(BuyEventNavigationItem.POSITION);
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Set before the view is attached, which subscribes it to profile changes.
        navigationView = (MainNavigationView) findViewById(R.id.navigation);
        // The view gets the drawer, the item source and this activity as click listener before its
        // items are used.
        navigationView.setDrawer(drawer);
        navigationView.setNavigationItemFetcher(new NavigationItemFetcher());
        navigationView.setOnNavigationMenuClickListener(this);

        // Only on a fresh start; after recreation the fragment manager restores the shown
        // fragments from the saved state.
        if (savedInstanceState == null) {
            new WelcomeNavigationItem().goToScreen(this, this);
        }
    }

    @Override
    public void setActionBarTitle(int stringResId) {
        toolbarTitle.setText(stringResId);
    }

    @Override
    public boolean isDrawerOpen() {
        // Only the drawer at the start edge counts.
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onMenuItemClicked(NavigationItem navigationItem) {
        navigationItem.goToScreen(this, this);
    }

    @Override
    public void onNavigationItemChanged(@NonNull NavigationItem item) {
        // Keeps the highlighted drawer item in step with the screen shown, whether the change came
        // from a menu tap or from code such as onLoginSuccess.
        navigationView.selectNavigationItem(item.getPosition());
    }

    @Override
    public void onLoginSuccess() {
        new WelcomeNavigationItem().goToScreen(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the purchase screens: a login with a temporary password asks for a new one.
        passwordChangeSubscription = AccountManager.callPasswordChangeDialog(this);
    }

    @Override
    protected void onPause() {
        passwordChangeSubscription.unsubscribe();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded by hand, as LoginActivity does, so the login fragment sees the results of
        // activities it started through the host.
        Fragment f = getSupportFragmentManager().findFragmentByTag(LoginNavigationItem.FRAGMENT_LOGIN_TAG);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
