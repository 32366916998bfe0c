/*
 * Shows the user's tickets as a list of valid tickets followed by a list of expired ones. When the
 * view is created, the ticket inventory is requested from a shared fetcher and a progress bar is
 * shown until the reply arrives. Each of the four ticket kinds is then split by comparing its
 * validTo against the current time, and the results are wrapped in one grouped RecyclerView
 * adapter. The list is refreshed by a swipe gesture and by a timer that runs only between onResume
 * and onPause. Every fetch callback returns early once the fragment is no longer added.
 */
package dk.garlarex.mobilbillet.home.my.tickets;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.ticket.preview.TicketPreviewDelegate;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.GroupAdapter;
import dk.garlarex.mobilbillet.utils.OnViewAttachedListener;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * User ticket list.
 */
public class MyTicketsListFragment extends BaseFragment {

    // Argument keys
    public static final String KEY_MESSAGE = "message";

    //region Member variables
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Initialised when the fragment object is constructed, so MBApp must already be set up by
     * then. The initial load, swipe refresh and timer refresh all use this one fetcher, and
     * onResume reads its cached value.
     */
    private IFetcher<TicketInventory> mDataFetcher = MBApp.get().getFetchersFactory().getTicketInventoryFetcher();

    /**
     * A new Timer is created in each onResume and cancelled in onPause, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    private Timer mRefreshTimer;

    private ProgressBar mProgressBar;
    private RecyclerView mZoneTickets;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onCreate, before any view exists; it handles item actions on valid tickets and
     * receives forwarded activity results.
     */
    private TicketPreviewDelegate ticketClickDelegate;
    //endregion

    public static MyTicketsListFragment newInstance(String message) {
        // The optional message travels as a fragment argument, which handleMessage turns into a
        // success snackbar when the view is created.
        MyTicketsListFragment fragment = new MyTicketsListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadTickets() {

        // Hiding the list behind the progress bar is undone by both callbacks; after an error the
        // list is shown again with whatever adapter it already had, possibly none.
        mProgressBar.setVisibility(View.VISIBLE);
        mZoneTickets.setVisibility(View.GONE);

        mDataFetcher.fetch(getContext(), new IFetcher.Listener<TicketInventory>() {
            @Override
            public void onFetchSuccess(TicketInventory inventory) {
                // The reply can arrive after the fragment is detached, when getContext() and the
                // views are no longer usable.
                if (!isAdded()) return;

                handleInventory(inventory);
            }

            @Override
            public void onFetchError(NetworkingError networkingError) {
                if (!isAdded()) return;

                AppLog.error("SingleTicketsFetcherListener", networkingError.getMessageText(getContext()));
                mProgressBar.setVisibility(View.GONE);
                mZoneTickets.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A ticket counts as valid only while now is strictly before its validTo. For example, with
     * validTo 12:00, a check at 11:59 puts it in the valid list, while a check at exactly 12:00
     * puts it in the expired list. A null list in the inventory is skipped, so both of its groups
     * stay empty.
     */
    private void handleInventory(TicketInventory inventory) {
        // Separate fetched tickets into valid and expired
        final ArrayList<SingleTripTicketModel> validTickets = new ArrayList<>();
        final ArrayList<FixedPriceTicketModel> validEvents = new ArrayList<>();
        final ArrayList<MultiTripIssuedTicketModel> validMultiTripIssuedTickets = new ArrayList<>();
        final ArrayList<SeasonTicketModel> validSeasonTickets = new ArrayList<>();

        final ArrayList<SingleTripTicketModel> expiredTickets = new ArrayList<>();
        final ArrayList<FixedPriceTicketModel> expiredEvents = new ArrayList<>();
        final ArrayList<MultiTripIssuedTicketModel> expiredMultiTripIssuedTickets = new ArrayList<>();
        final ArrayList<SeasonTicketModel> expiredSeasonTickets = new ArrayList<>();

        // Captured once so that every ticket in this pass is compared against the same instant.
        final Date currentTime = new Date();
        final List<SingleTripTicketModel> singleTripTickets = inventory.singleTripTickets;
        if (singleTripTickets != null) {
            AppLog.info(TAG, "SingleTickets fetched count = " + singleTripTickets.size());
            for (int i = 0; i < singleTripTickets.size(); i++) {
                SingleTripTicketModel t = singleTripTickets.get(i);
                // ticket.validTo is in future; ticket is still valid or waiting for activation
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validTickets.add(t);
                } else {
                    expiredTickets.add(t);
                }
            }
        }

        final List<FixedPriceTicketModel> eventTickets = inventory.fixedPriceTickets;
        if (eventTickets != null) {
            AppLog.info(TAG, "EventTickets fetched count = " + eventTickets.size());
            for (int i = 0; i < eventTickets.size(); i++) {
                FixedPriceTicketModel t = eventTickets.get(i);
                // ticket.validTo is in future; ticket is still valid or waiting for activation
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validEvents.add(t);
                } else {
                    expiredEvents.add(t);
                }
            }
        }

        final List<MultiTripIssuedTicketModel> multiTripIssuedTickets = inventory.multiTripIssuedTickets;
        if (multiTripIssuedTickets != null) {
            AppLog.info(TAG, "MultiTripIssuedTickets fetched count = " + multiTripIssuedTickets.size());
            for (int i = 0; i < multiTripIssuedTickets.size(); i++) {
                MultiTripIssuedTicketModel t = multiTripIssuedTickets.get(i);
                // ticket.validTo is in future; ticket is still valid or waiting for activation
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validMultiTripIssuedTickets.add(t);
                } else {
                    expiredMultiTripIssuedTickets.add(t);
                }
            }
        }

        final List<SeasonTicketModel> seasonTickets = inventory.seasonTickets;
        // With the season-card build flag off, season tickets are neither listed nor uploaded, and
        // both season lists stay empty.
        if (seasonTickets != null && BuildConfig.SEASON_CARD_ENABLED) {
            AppLog.info(TAG, "SeasonTickets fetched count = " + seasonTickets.size());
            for (int i = 0; i < seasonTickets.size(); i++) {
                SeasonTicketModel t = seasonTickets.get(i);
                // ticket.validTo is in future; ticket is still valid or waiting for activation
                if (currentTime.before(DateTimeUtils.parse(t.validTo))) {
                    validSeasonTickets.add(t);
                } else {
                    expiredSeasonTickets.add(t);
                }
            }
        }

        // Runs on every handleInventory call, including swipe and timer refreshes. For each valid
        // season ticket, the customer identification data, control code and device id are passed
        // to TicketHelper, which decides whether anything is sent.
        for (int i = 0; i < validSeasonTickets.size(); i++) {
            TicketHelper.sendImageToServerIfNeeded(getContext(), validSeasonTickets.get(i).customerIdentification.data, validSeasonTickets.get(i).controlCode, validSeasonTickets.get(i).deviceId);
        }

        // The progress bar is hidden even when initAdapter skips replacing the adapter because the
        // fragment is not resumed.
        mProgressBar.setVisibility(View.GONE);
        mZoneTickets.setVisibility(View.VISIBLE);

        initAdapter(validTickets, expiredTickets, validEvents, expiredEvents, validMultiTripIssuedTickets,
                expiredMultiTripIssuedTickets, validSeasonTickets, expiredSeasonTickets);
    }

    // region BaseFragment implementation
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made here rather than in onViewCreated so it exists before any adapter or activity
        // result needs it.
        ticketClickDelegate = new TicketPreviewDelegate(this);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_my_tickets;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // A swipe refresh does not show the progress bar; RefreshFetcher only stops the swipe
        // spinner and redisplays the data on success.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mDataFetcher.fetch(getContext(), new RefreshFetcher());
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mZoneTickets = (RecyclerView) view.findViewById(R.id.list_zonetickets);

        // The message is handled before the first load so the snackbar does not wait on the
        // network.
        handleMessage(view);
        loadTickets();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set action bar title
        int titleRes = R.string.nav_profile_my_tickets;
        // The title, like the list section titles, depends on whether season cards are enabled in
        // this build.
        if (!BuildConfig.SEASON_CARD_ENABLED) {
            titleRes = R.string.nav_profile_my_tickets_no_season;
        }
        ((MainActivity) getActivity()).setActionBarTitle(titleRes);

        // This covers an inventory that arrived while the fragment was paused, when initAdapter
        // ignored it. The cached value is shown without a new request.
        if (mZoneTickets.getAdapter() == null && mDataFetcher.containsData()) {
            handleInventory(mDataFetcher.getCachedValue());
        }

        mRefreshTimer = new Timer();
        // The first run comes 60000 ms after resume and later runs every 60000 ms, so the list
        // refreshes once a minute while resumed.
        mRefreshTimer.schedule(new RefreshTimerTask(), 60000, 60000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops future timer runs, so no timer refresh happens while paused.
        mRefreshTimer.cancel();
    }
    // endregion

    private void initAdapter(ArrayList<SingleTripTicketModel> validSingles, ArrayList<SingleTripTicketModel> expiredSingles, ArrayList<FixedPriceTicketModel> validEvents, ArrayList<FixedPriceTicketModel> expiredEvents, ArrayList<MultiTripIssuedTicketModel> validMultiTripIssued, ArrayList<MultiTripIssuedTicketModel> expiredMultiTripIssued, ArrayList<SeasonTicketModel> validSeasonTickets, ArrayList<SeasonTicketModel> expiredSeasonTickets) {
        // When the fragment is not resumed, the data is dropped here and the onResume cache check
        // displays it later.
        if (isResumed()) {
            int titleResValid = R.string.my_tickets_valid_title;
            if (!BuildConfig.SEASON_CARD_ENABLED) {
                titleResValid = R.string.my_tickets_valid_title_no_season;
            }
            MyTicketsValidAdapter myTicketsValidAdapter = new MyTicketsValidAdapter(validSingles, validEvents, validMultiTripIssued, validSeasonTickets, R.layout.listitem_zoneticket_header, titleResValid);

            // Only the valid-ticket adapter gets the click delegate; none is set on the expired
            // adapter here.
            myTicketsValidAdapter.setItemActionListener(ticketClickDelegate);

            int titleResExpired = R.string.my_tickets_expired_title;
            if (!BuildConfig.SEASON_CARD_ENABLED) {
                titleResExpired = R.string.my_tickets_expired_title_no_season;
            }
            MyTicketsExpiredAdapter myTicketsExpiredAdapter = new MyTicketsExpiredAdapter(expiredSingles, expiredEvents, expiredMultiTripIssued, expiredSeasonTickets, R.layout.listitem_zoneticket_header, titleResExpired);

            // The valid adapter is passed first and the expired adapter second.
            mZoneTickets.setAdapter(new GroupAdapter(myTicketsValidAdapter, myTicketsExpiredAdapter));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request and result codes are forwarded; the result Intent is not passed on.
        ticketClickDelegate.onActivityResult(requestCode, resultCode);
    }

    private void handleMessage(View view) {
        // A fragment created without newInstance has no arguments, so no snackbar is shown.
        if (getArguments() == null) return;

        final String message = getArguments().getString(KEY_MESSAGE);
        if (message != null) {
            // A snackbar needs a view attached to a window, so if the view is not attached yet,
            // showing it waits for the attach event.
            if (ViewCompat.isAttachedToWindow(view)) {
                SnackbarHelper.showSuccess(view, message);
            } else {
                view.addOnAttachStateChangeListener(new OnViewAttachedListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        SnackbarHelper.showSuccess(v, message);
                    }
                });
            }
        }
    }

    /**
     * On either outcome the swipe spinner is stopped. On error the list keeps its previous content
     * and no message is shown.
     */
    private class RefreshFetcher implements IFetcher.Listener<TicketInventory> {
        @Override
        public void onFetchSuccess(TicketInventory value) {
            if (!isAdded()) return;

            mSwipeRefreshLayout.setRefreshing(false);
            handleInventory(value);
        }

        @Override
        public void onFetchError(NetworkingError errorCode) {
            if (!isAdded()) return;

            mSwipeRefreshLayout.setRefreshing(false);
            // ignore error handling at the moment..
        }
    }

    /**
     * java.util.Timer runs this task on its own background thread, and the fetch is started from
     * there.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // first refresh available tickets
            mDataFetcher.fetch(getContext(), new IFetcher.Listener<TicketInventory>() {
                @Override
                public void onFetchSuccess(TicketInventory value) {
                    // The same detach guard as the other callbacks; the day code refresh below
                    // also needs a live context.
                    if (!isAdded()) return;

                    handleInventory(value);

                    // next refresh current active day code if needed
                    MBApp.getDayCodeController(getContext()).refreshIfActive();
                }

                // A failed timer refresh leaves the list unchanged, and the next attempt comes on
                // the following timer run.
                @Override
                public void onFetchError(NetworkingError networkingError) {
                   // ignore error handling for now
                }
            });
        }
    }

}
