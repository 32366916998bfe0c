/*
 * Lists fixed-price event products and opens BuyEventTicketActivity for the one tapped. Products
 * come from a shared fetcher. onViewCreated starts a full load with a progress bar, and onResume
 * fills the list from the fetcher's cache when no adapter is set yet. Swipe-to-refresh and a
 * one-minute Timer fetch again, and each successful fetch rebuilds the adapter through
 * initAdapter, which does nothing unless the fragment is resumed. When the purchase activity
 * returns RESULT_OK, the fragment shows either the carried error or a success message while
 * navigating to the my-tickets screen.
 */
package dk.garlarex.mobilbillet.home.event;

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
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BuyEventTicketFragment extends BaseFragment implements EventTicketsAdapter.OnProductClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Taken from the app-wide factory in the constructor; onResume also reads its cached value.
     */
    private IFetcher<FixedPriceProductModel[]> mDataFetcher;
    /**
     * Matched in onActivityResult to pick out results from BuyEventTicketActivity.
     */
    private final int REQUEST_BUY_PRODUCT = 1;

    private ProgressBar mProgressBar;
    private RecyclerView mZoneTickets;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Timer refreshTimer;

    public BuyEventTicketFragment() {
        mDataFetcher = MBApp.get().getFetchersFactory().getFixedPriceProductFetcher();
    }

    /**
     * The list is hidden while loading. On error the list is shown again with whatever adapter it
     * already had, possibly none.
     */
    private void loadTickets() {
        mProgressBar.setVisibility(View.VISIBLE);
        mZoneTickets.setVisibility(View.GONE);
        mDataFetcher.fetch(getContext(), new IFetcher.Listener<FixedPriceProductModel[]>() {
            @Override
            public void onFetchSuccess(FixedPriceProductModel[] productList) {
                // The callback may arrive after the fragment is detached, when its views and
                // context can no longer be used.
                if (isAdded()) {
                    AppLog.info(TAG, "FixedPriceProductModel fetched count = " + productList.length);
                    mProgressBar.setVisibility(View.GONE);
                    mZoneTickets.setVisibility(View.VISIBLE);
                    initAdapter(new ArrayList<>(Arrays.asList(productList)));
                }
            }

            @Override
            public void onFetchError(NetworkingError errorMessage) {
                if (isAdded()) {
                    String message = errorMessage.getMessageText(getContext());
                    AppLog.error("FixedPriceProductModelFetcherListener", message);
                    mProgressBar.setVisibility(View.GONE);
                    mZoneTickets.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_event_ticket;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mZoneTickets = view.findViewById(R.id.list_zonetickets);

        // Swipe refresh.
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A separate listener stops only the swipe spinner and leaves the progress bar
                // alone.
                mDataFetcher.fetch(getContext(), new RefreshFetcher());
            }
        });
        swipeRefreshLayout.setEnabled(true);
        loadTickets();
    }

    private class RefreshFetcher implements IFetcher.Listener<FixedPriceProductModel[]> {
        @Override
        public void onFetchSuccess(FixedPriceProductModel[] value) {
            if (isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
                initAdapter(new ArrayList<>(Arrays.asList(value)));
            }
        }

        @Override
        public void onFetchError(NetworkingError errorCode) {
            if (isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setActionBarTitle(R.string.nav_buy_event);

        // Initialize from cache.
        if(mZoneTickets.getAdapter() == null && mDataFetcher.containsData()) {
            mProgressBar.setVisibility(View.GONE);
            mZoneTickets.setVisibility(View.VISIBLE);
            initAdapter(new ArrayList<>(Arrays.asList(mDataFetcher.getCachedValue())));
        }

        refreshTimer = new Timer();
        // First run 60 000 ms after resume, then every 60 000 ms; onPause cancels it, so each
        // resume creates a fresh Timer.
        refreshTimer.schedule(new RefreshTimerTask(),60000,60000);
    }

    @Override
    public void onPause(){
        super.onPause();
        refreshTimer.cancel();
    }

    private void initAdapter(List<FixedPriceProductModel> products) {
        // Results that arrive while not resumed are dropped; the cached copy fills the list on the
        // next onResume.
        if (isResumed()) {
            EventTicketsAdapter adapter = new EventTicketsAdapter(products);
            adapter.setOnProductClickListener(this);
            adapter.setLeftRightPadding(getResources().getDimensionPixelSize(R.dimen.fragment_padding));
            mZoneTickets.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity returns RESULT_OK both for a successful purchase and for a failed
        // confirmation; only the error extra tells them apart.
        if (requestCode == REQUEST_BUY_PRODUCT && resultCode == Activity.RESULT_OK) {

            String snackbarText = null;

            if (data != null && data.hasExtra("NetworkingError_Key")) {
                NetworkingError networkingError = (NetworkingError) data.getSerializableExtra("NetworkingError_Key");
                networkingError.showToUser(getView());
            } else {
                snackbarText = getString(R.string.snackbar_purchase_ticket_success);
            }

            // In the error case snackbarText stays null, so the my-tickets screen opens without a
            // success message.
            new MyTicketsNavigationItem().goToScreen(
                    (AppCompatActivity) getActivity(),
                    (NavigationItem.OnNavigationItemChangeListener) getActivity(),
                    snackbarText);
        }
    }

    @Override
    public void onProductClick(FixedPriceProductModel ticket) {
        BuyEventTicketActivity.openForResult(this, ticket, REQUEST_BUY_PRODUCT);
    }

    /**
     * Runs on the Timer's background thread, so the fetch starts from that thread.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            mDataFetcher.fetch(getContext(), new IFetcher.Listener<FixedPriceProductModel[]>() {
                @Override
                public void onFetchSuccess(FixedPriceProductModel[] value) {
                    if (isAdded()) {
                        initAdapter(new ArrayList<>(Arrays.asList(value)));
                        // Each periodic refresh also updates the day codes, but only when their
                        // controller is active.
                        MBApp.getDayCodeController(getContext()).refreshIfActive();
                    }
                }

                @Override
                public void onFetchError(NetworkingError errorCode) {}
            });
        }
    }
}
