/*
 * Home screen that shows a login prompt to a logged-out user, and a logged-in user a greeting
 * followed by their still-valid tickets and clip cards. A ticket-inventory fetch feeds
 * handleInventory, which refills five shared lists in place and has initLoggedIn build adapters
 * over them. Fetches start on view creation, on swipe-to-refresh and once a minute between
 * onResume and onPause. The isStopped flag and the spinner's visibility together let a result that
 * arrives while stopped be drawn at the next onStart. A profile subscription held from onStart to
 * onStop shows the logged-out view when the profile becomes null.
 */
package dk.garlarex.mobilbillet.home.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.home.my.clipcards.MyClipcardsValidAdapter;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsValidAdapter;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.navigation.items.LoginNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.ticket.preview.TicketPreviewDelegate;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.GroupAdapter;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;
import dk.garlarex.mobilbillet.utils.drawer.DrawerStateProvider;
import dk.garlarex.mobilbillet.utils.rating.ConfirmationStyledDialog;
import dk.garlarex.mobilbillet.utils.rating.RatingController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

public class HomeMainFragment extends BaseFragment {

    private static final String LOG_TAG = "HomeMainFragment";
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code handed to MyClipcardsValidAdapter together with this fragment. onActivityResult
     * treats RESULT_OK under this code as a success.
     */
    private final int REQUEST_USE_TRIP_ACTIVITY = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private RecyclerView listRoot;

    /**
     * The five valid lists are cleared and refilled in place by handleInventory. initLoggedIn
     * passes these same instances to new adapters each time, so they keep the last filtered
     * contents between fetches.
     */
    private ArrayList<SingleTripTicketModel> validSingleTickets = new ArrayList<>();
    private ArrayList<FixedPriceTicketModel> validEventTickets = new ArrayList<>();
    private ArrayList<SeasonTicketModel> validSeasonTickets = new ArrayList<>();
    private ArrayList<MultiTripIssuedTicketModel> validMultiTripIssuedTickets = new ArrayList<>();
    private ArrayList<MultiTripTicketModel> validClipcards = new ArrayList<>();

    private TicketPreviewDelegate ticketClickDelegate;

    /**
     * Starts true so initLoggedIn draws nothing before the first onStart. It is set false in
     * onStart and onResume and true in onStop.
     */
    private boolean isStopped = true;

    /**
     * Recreated in each onResume because a cancelled java.util.Timer cannot schedule new tasks.
     * onPause cancels it.
     */
    private Timer refreshTimer;

    private AccountManager accountManager;

    private DrawerStateProvider drawerStateProvider;

    private RatingController ratingController;

    /**
     * Lets onStop release what onStart subscribed. Each onStart replaces it with a new
     * subscription.
     */
    private Subscription profileChangeSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.setScreenKey(this);

        ticketClickDelegate = new TicketPreviewDelegate(this);

        accountManager = MBApp.getAccountManager(getContext());

        ratingController = MBApp.getRatingController(getContext());

        // The host activity must implement DrawerStateProvider, or this cast throws
        // ClassCastException.
        drawerStateProvider = ((DrawerStateProvider) getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_welcome);

        isStopped = false;

        // Profile changes are heard only between onStart and onStop.
        profileChangeSubscription = accountManager.getProfileStorage().subscribe(new LocalProfileChangeListener());

        // A fetch that finished while stopped was filtered but never drawn, leaving the spinner
        // up (initLoggedIn puts it up); draw it now.
        if(isLoaded && progressBar.getVisibility() == View.VISIBLE) {
            initLoggedIn();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
        profileChangeSubscription.unsubscribe();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_home;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Pulling down refetches the inventory. RefreshFetcher clears the refreshing indicator on
        // success and on failure.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                inventoryFetcher.fetch(getContext(), new RefreshFetcher());
            }
        });

        // Swipe refresh is offered only to a logged-in user. initLoggedOut switches it off again
        // later if needed.
        swipeRefreshLayout.setEnabled(accountManager.isLoggedIn());

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        listRoot = (RecyclerView) view.findViewById(R.id.list_root);

        if(accountManager.isLoggedIn()) {
            loadTickets();
        } else {
            initLoggedOut();
        }
    }

    /**
     * Taken from the app-wide factory when the fragment is constructed, so MBApp.get() must
     * already be usable then. The initial load, swipe refresh and the timer all share it.
     */
    private IFetcher<TicketInventory> inventoryFetcher = MBApp.get().getFetchersFactory().getTicketInventoryFetcher();
    /**
     * True once handleInventory has filtered a result, and false again after a failed initial
     * load. onStart reads it together with the spinner.
     */
    private boolean isLoaded = false;

    private void loadingStepOne() {
        inventoryFetcher.fetch(getContext(), new IFetcher.Listener<TicketInventory>() {
            @Override
            public void onFetchSuccess(TicketInventory value) {
                // The callback can arrive after the fragment is detached, when its views and
                // context are unusable, so the result is dropped.
                if(HomeMainFragment.this.isAdded()) {
                    // Login state is checked again because the user may have logged out while the
                    // fetch was in flight.
                    if(accountManager.isLoggedIn()) {
                        handleInventory(value);
                    } else {
                        initLoggedOut();
                    }
                }
            }

            @Override
            public void onFetchError(NetworkingError networkingError) {
                if(HomeMainFragment.this.isAdded()) {
                    String message = networkingError.getMessageText(getContext());
                    AppLog.error("TicketsInventoryFetcherListener", message);

                    // On failure the spinner goes away and the list area is shown. isLoaded is
                    // cleared so onStart does not redraw.
                    isLoaded = false;
                    progressBar.setVisibility(View.GONE);
                    listRoot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void handleInventory(TicketInventory inventory) {
        // One instant is taken up front, so every ticket kind is compared against the same current
        // time.
        Date currentTime = new Date();
        validSingleTickets.clear();
        List<SingleTripTicketModel> singleTripTickets = inventory.singleTripTickets;
        // A null list from the server leaves the matching valid list empty after the clear above.
        if (singleTripTickets != null) {
            AppLog.info(TAG, "SingleTickets fetched count = " + singleTripTickets.size());
            for (int i = 0; i < singleTripTickets.size(); i++) {
                SingleTripTicketModel t = singleTripTickets.get(i);
                // A ticket is kept only while now is strictly before its parsed validTo, so one
                // expiring exactly now is dropped. The same rule filters event, multi-trip issued
                // and season tickets below.
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validSingleTickets.add(t);
                }
            }
        }
        validEventTickets.clear();
        List<FixedPriceTicketModel> fixedPriceTickets = inventory.fixedPriceTickets;
        if (fixedPriceTickets != null) {
            AppLog.info(TAG, "EventTickets fetched count = " + fixedPriceTickets.size());
            for (int i = 0; i < fixedPriceTickets.size(); i++) {
                FixedPriceTicketModel t = fixedPriceTickets.get(i);
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validEventTickets.add(t);
                }
            }
        }
        validMultiTripIssuedTickets.clear();
        List<MultiTripIssuedTicketModel> multiTripIssuedTickets = inventory.multiTripIssuedTickets;
        if (multiTripIssuedTickets != null) {
            AppLog.info(TAG, "MultiTripIssued fetched count = " + multiTripIssuedTickets.size());
            for (int i = 0; i < multiTripIssuedTickets.size(); i++) {
                MultiTripIssuedTicketModel t = multiTripIssuedTickets.get(i);
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validMultiTripIssuedTickets.add(t);
                }
            }
        }
        validSeasonTickets.clear();
        List<SeasonTicketModel> seasonTicketModels =  inventory.seasonTickets;
        // Season tickets are kept only when the build enables season cards. Otherwise the list
        // stays empty, and initLoggedIn uses the no-season title.
        if (seasonTicketModels != null && BuildConfig.SEASON_CARD_ENABLED) {
            AppLog.info(TAG, "SeasonTickets fetched count = " + seasonTicketModels.size());
            for (int i = 0; i < seasonTicketModels.size(); i++) {
                SeasonTicketModel t = seasonTicketModels.get(i);
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validSeasonTickets.add(t);
                }
            }
        }

        AppLog.info(TAG, "SingleTickets valid count = " + validSingleTickets.size());
        AppLog.info(TAG, "EventTickets valid count = " + validEventTickets.size());
        AppLog.info(TAG, "SeasonTickets valid count = " + validSeasonTickets.size());

        validClipcards.clear();
        List<MultiTripTicketModel> multiTripTickets = inventory.multiTripTickets;
        if (multiTripTickets != null) {
            AppLog.info(TAG, "MultiTickets fetched count = " + multiTripTickets.size());
            for (int i = 0; i < multiTripTickets.size(); i++) {
                MultiTripTicketModel t = multiTripTickets.get(i);
                // Clip cards are kept by remaining trips, not by date: tripsLeft 3 is kept and 0
                // is dropped.
                if (t.tripsLeft > 0) {
                    validClipcards.add(t);
                }
            }
        }

        AppLog.info(TAG, "MultiTickets valid count = " + validClipcards.size());

        // Season tickets whose identification data is not all digits are passed to
        // sendImageToServerIfNeeded with their control code and device id. For example "12345"
        // matches "[0-9]+" and is skipped, while "ab12" is sent.
        for (int i = 0; i < validSeasonTickets.size(); i++) {
            if (!validSeasonTickets.get(i).customerIdentification.data.matches("[0-9]+")) {
                TicketHelper.sendImageToServerIfNeeded(getContext(), validSeasonTickets.get(i).customerIdentification.data, validSeasonTickets.get(i).controlCode, validSeasonTickets.get(i).deviceId);
            }
        }

        // Set before initLoggedIn, so if drawing is skipped while stopped, onStart finds loaded
        // data behind a visible spinner.
        isLoaded = true;

        // Also reached from RefreshTimerTask, whose fetch reports on the main thread.
        initLoggedIn();
    }

    private void loadTickets() {
        // The spinner stays up and the list stays hidden until a loadingStepOne callback swaps
        // them back.
        progressBar.setVisibility(View.VISIBLE);

        listRoot.setVisibility(View.GONE);

        loadingStepOne();
    }

    private void initLoggedIn() {
        // Skipped while stopped; the lists stay filled and onStart draws them later, as the
        // spinner shown here tells it.
        if(!isStopped) {
            // The rating popup check runs on every draw, timer refreshes included.
            setUpRatingPopup();
            progressBar.setVisibility(View.GONE);
            listRoot.setVisibility(View.VISIBLE);
            int titleRes = R.string.home_ticket_list_title;
            if (!BuildConfig.SEASON_CARD_ENABLED) {
                titleRes = R.string.home_ticket_list_title_no_season;
            }
            // A new adapter is built around the shared lists on each draw; no existing adapter is
            // notified.
            MyTicketsValidAdapter myTickets = new MyTicketsValidAdapter(validSingleTickets, validEventTickets, validMultiTripIssuedTickets, validSeasonTickets, R.layout.listitem_welcome_ticketlist_header, titleRes);
            myTickets.setLeftRightPadding(getResources().getDimensionPixelSize(R.dimen.fragment_padding));
            myTickets.setItemActionListener(ticketClickDelegate);

            MyClipcardsValidAdapter myClipcards = new MyClipcardsValidAdapter(this, REQUEST_USE_TRIP_ACTIVITY, validClipcards, R.layout.listitem_welcome_ticketlist_header, R.string.home_clipcard_list_title);
            myClipcards.setLeftRightPadding(getResources().getDimensionPixelSize(R.dimen.fragment_padding));

            // GroupAdapter receives the greeting, the tickets and the clip cards in this order.
            // The greeting uses the profile as it is at this moment.
            listRoot.setAdapter(new GroupAdapter(new WelcomeLoggedInAdapter(MBApp.getAccountManager(getContext()).getProfile()), myTickets, myClipcards));
        } else {
            // Leaving the spinner visible marks a pending draw, which onStart checks for.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void initLoggedOut(){
        AppLog.debug(LOG_TAG, "initLoggedOut()");
        progressBar.setVisibility(View.GONE);
        listRoot.setVisibility(View.VISIBLE);
        // Refresh is switched off because the login check in every fetch path would drop the
        // result anyway.
        swipeRefreshLayout.setEnabled(false);
        listRoot.setAdapter(new WelcomeLoggedOutAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be both an AppCompatActivity and a
                // NavigationItem.OnNavigationItemChangeListener.
                new LoginNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity());
            }
        }));
    }

    private void setUpRatingPopup() {
        // No rating popup while a password change is pending.
        if (!accountManager.isPasswordChangeNeeded()) {
            // Shown only when no styled dialog is active, the controller asks for it, the fragment
            // is attached and the drawer is closed.
            if (!StyledDialog.isActive(getContext()) && ratingController.shouldShowPopup() && isAdded() && !drawerStateProvider.isDrawerOpen()) {
                ConfirmationStyledDialog.show(getFragmentManager());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isStopped = false;
        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_welcome);

        refreshTimer = new Timer();
        // The first refresh comes one minute (60000 ms) after resume and then every minute until
        // onPause. The task runs on the timer's own thread.
        refreshTimer.schedule(new RefreshTimerTask(), 60000, 60000);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTimer.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful clip-card result shows the success snackbar and switches to the My
        // Tickets screen.
        if (requestCode == REQUEST_USE_TRIP_ACTIVITY && resultCode == Activity.RESULT_OK) {
            SnackbarHelper.showSuccess(getView(), getString(R.string.snackbar_purchase_ticket_success));
            new MyTicketsNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity());
        }
        // Every result, including the one handled above, is also passed to the ticket preview
        // delegate.
        ticketClickDelegate.onActivityResult(requestCode, resultCode);
    }

    /**
     * Background refresh that is skipped when logged out. On success it also asks the day-code
     * controller to refresh if it is active.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            if(accountManager.isLoggedIn()) {
                inventoryFetcher.fetch(getContext(), new IFetcher.Listener<TicketInventory>() {
                    @Override
                    public void onFetchSuccess(TicketInventory value) {
                        if(HomeMainFragment.this.isAdded()) {
                            handleInventory(value);
                            MBApp.getDayCodeController(getContext()).refreshIfActive();
                        }
                    }

                    @Override
                    public void onFetchError(NetworkingError networkingError) {
                        // Ignore error here
                    }
                });
            }
        }
    }

    /**
     * Swipe-refresh listener that stops the refreshing indicator on success and on failure, while
     * attached. It draws only a successful result.
     */
    private class RefreshFetcher implements IFetcher.Listener<TicketInventory> {
        @Override
        public void onFetchSuccess(TicketInventory value) {
            if(HomeMainFragment.this.isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
                handleInventory(value);
            }
        }

        @Override
        public void onFetchError(NetworkingError errorCode) {
            if(HomeMainFragment.this.isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Only a null profile triggers anything: it is treated as a logout and shows the logged-out
     * view. A non-null profile leaves the screen unchanged.
     */
    private class LocalProfileChangeListener implements Action1<CustomerModel> {
        @Override
        public void call(CustomerModel model) {
            if(model == null) {
                initLoggedOut();
            }
        }
    }
}
