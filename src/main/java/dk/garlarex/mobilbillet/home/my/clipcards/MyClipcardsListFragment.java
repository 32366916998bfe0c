/*
 * Lists the customer's clipcards that have trips left, read from the shared ticket inventory
 * fetcher. The first load shows a progress bar while fetching. A pull to refresh fetches again
 * through RefreshFetcher. Both routes end in handleInventory, which filters the list and sets the
 * adapter only while the fragment is resumed. onResume fills the list from the fetcher's cache
 * when no adapter was set yet. Using a trip returns RESULT_OK, which opens my tickets with a
 * success snackbar, and an optional message argument is shown once as a snackbar.
 */
package dk.garlarex.mobilbillet.home.my.clipcards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.OnViewAttachedListener;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's clipcards with trips left; tapping one opens it for use.
 */
public class MyClipcardsListFragment extends BaseFragment {

    // Argument keys
    public static final String KEY_MESSAGE = "message";

    /**
     * Passed to the adapter so the use-trip screen's result comes back to onActivityResult here.
     */
    private static final int REQUEST_USE_TRIP_ACTIVITY = 1;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The app-wide ticket inventory fetcher, the same one whose cache logout clears; it is read
     * when the fragment is constructed, so MBApp must exist by then.
     */
    private IFetcher<TicketInventory> mDataFetcher = MBApp.get().getFetchersFactory().getTicketInventoryFetcher();

    private ProgressBar mProgressBar;
    private RecyclerView mClipcards;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The message may be null, and then no snackbar is shown.
     */
    public static MyClipcardsListFragment newInstance(String message) {
        MyClipcardsListFragment fragment = new MyClipcardsListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the list while loading; both outcomes hide the progress bar and show the list again.
     */
    private void loadClipcards() {
        mProgressBar.setVisibility(View.VISIBLE);
        mClipcards.setVisibility(View.GONE);

        mDataFetcher.fetch(getContext(), new IFetcher.Listener<TicketInventory>() {
            @Override
            public void onFetchSuccess(TicketInventory inventory) {
                // The fetch can finish after the fragment is detached, when its views and context
                // are no longer usable, so the result is dropped.
                if (!isAdded()) return;

                handleInventory(inventory);
            }

            @Override
            public void onFetchError(NetworkingError networkingError) {
                if (!isAdded()) return;

                // On error only a log line is written and the list keeps whatever it showed, which
                // is nothing on the first load.
                AppLog.error(TAG, networkingError.getMessageText(getContext()));
                mProgressBar.setVisibility(View.GONE);
                mClipcards.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Keeps only the cards with trips left and shows them. Example: cards with 3, 0 and 1 trips
     * left give a list of two, and a null ticket list gives an empty one.
     */
    private void handleInventory(TicketInventory inventory) {
        final ArrayList<MultiTripTicketModel> validClipcards = new ArrayList<>();
        List<MultiTripTicketModel> multiTripTickets = inventory.multiTripTickets;
        if (multiTripTickets != null) {
            AppLog.info(TAG, "MultiTickets fetched count = " + multiTripTickets.size());
            for (MultiTripTicketModel t : multiTripTickets) {
                // A clipcard is listed while at least one trip is left.
                if (t.tripsLeft > 0) {
                    validClipcards.add(t);
                }
            }
        }

        mProgressBar.setVisibility(View.GONE);
        mClipcards.setVisibility(View.VISIBLE);

        // A result that arrives while paused is not shown here; onResume picks it up from the
        // fetcher's cache.
        if (isResumed()) {
            mClipcards.setAdapter(new MyClipcardsValidAdapter(this, REQUEST_USE_TRIP_ACTIVITY, validClipcards, R.layout.listitem_zoneticket_header, R.string.my_clipcards_valid_title));
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_my_clipcards;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mDataFetcher.fetch(getContext(), new RefreshFetcher());
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mClipcards = (RecyclerView) view.findViewById(R.id.list_clipcards);

        handleMessage(view);
        loadClipcards();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_profile_my_clipcards);

        // Only when no adapter is set yet, so a fetch that finished while paused is shown without
        // fetching again.
        if (mClipcards.getAdapter() == null && mDataFetcher.containsData()) {
            handleInventory(mDataFetcher.getCachedValue());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A trip used from a clipcard is a new ticket: my tickets shows it.
        if (requestCode == REQUEST_USE_TRIP_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // Both casts need the host activity to be an AppCompatActivity that also implements
            // the navigation change listener, as MainActivity does.
            new MyTicketsNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity(),
                    getString(R.string.snackbar_purchase_ticket_success));
        }
    }

    private void handleMessage(View view) {
        // Without arguments, as when the fragment was not made by newInstance, there is no message
        // to show.
        if (getArguments() == null) return;

        final String message = getArguments().getString(KEY_MESSAGE);
        if (message != null) {
            // Shown once: a view made again for this fragment does not show it again.
            getArguments().remove(KEY_MESSAGE);
            // A snackbar is shown from an attached view; if the view is not attached yet, the
            // message waits until it is.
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
     * The pull-to-refresh listener does the same as the first load but stops the refresh spinner
     * instead of the progress bar. On error it leaves the list as it is.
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
        }
    }
}
