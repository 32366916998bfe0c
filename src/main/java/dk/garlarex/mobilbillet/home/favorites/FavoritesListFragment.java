/*
 * Shows the user's favorite purchases in a RecyclerView and keeps them current. The list is loaded
 * when the view is created, again on swipe-to-refresh, and every 60 seconds while the fragment is
 * resumed. Each successful fetch builds a fresh FavoriteListZoneTicketsAdapter through
 * initAdapter. The adapter reports row loading and delete clicks back to this fragment, which
 * confirms a delete with DeleteFavoriteDialog before calling the server. Buy-again screens are
 * started with the three request codes, and onActivityResult turns a successful result into a
 * snackbar and a move to tickets or clipcards.
 */
package dk.garlarex.mobilbillet.home.favorites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FavoriteModel;
import dk.garlarex.mobilbillet.navigation.items.MyClipcardsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesListFragment extends BaseFragment implements FavoriteListZoneTicketsAdapter.OnLoadingListener, DeleteFavoriteClickListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Handed to the adapter in initAdapter. After a successful purchase, codes 1 and 3 lead to My
     * tickets and code 2 leads to My clipcards.
     */
    private final int REQUEST_SINGLE_BUY_AGAIN_ACTIVITY   = 1;
    private final int REQUEST_MULTI_BUY_AGAIN_ACTIVITY    = 2;
    private final int REQUEST_SEASON_BUY_AGAIN_ACTIVITY   = 3;

    private View rootView;
    private FrameLayout progressBar;
    private RecyclerView zoneTickets;
    private SwipeRefreshLayout swipeRefreshLayout;
    private IFetcher<FavoriteInventory> dataFetcher;
    private FavoriteListZoneTicketsAdapter adapter;
    /**
     * Created in onResume and cancelled in onPause, so it exists only while the fragment is
     * resumed.
     */
    private Timer refreshTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only for the first load; swipe and timer refreshes ask the factory again.
        dataFetcher = MBApp.get().getFetchersFactory().getFavoriteInventoryFetcher();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_favorites;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(R.id.root);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ends in RefreshFetcher, which stops the refresh spinner on both success and
                // error.
                MBApp.get().getFetchersFactory().getFavoriteInventoryFetcher().fetch(getContext(), new RefreshFetcher());
            }
        });

        progressBar = (FrameLayout) view.findViewById(R.id.progress_bar);
        zoneTickets = (RecyclerView) view.findViewById(R.id.list_zonetickets);

        // The first load shows the progress bar without the tinted background that
        // onLoadingStateChanged adds for row actions.
        progressBar.setBackground(null);

        loadTickets();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_profile_favorites);

        // A new Timer is needed on each resume because a cancelled java.util.Timer cannot take new
        // tasks. The first refresh runs 60 seconds after resuming and then every 60 seconds.
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTimerTask(), 60000, 60000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops future refreshes. A fetch already started may still answer, which is why its
        // listener checks isAdded.
        refreshTimer.cancel();
    }

    private void loadingState(boolean isLoading) {
        // Loading hides the list behind the progress bar entirely, unlike onLoadingStateChanged,
        // which lays the bar over the list.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        zoneTickets.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void loadTickets() {
        loadingState(true);

        dataFetcher.fetch(getContext(), new IFetcher.Listener<FavoriteInventory>() {
            @Override
            public void onFetchSuccess(FavoriteInventory ticketInventory) {
                // The fragment may no longer be attached; only update the UI while it is added.
                if (isAdded()) {
                    initAdapter(ticketInventory);
                }
            }

            @Override
            public void onFetchError(NetworkingError networkingError) {
                if (isAdded()) {
                    // After an error the list is shown again, empty if no adapter was set yet, and
                    // the message is only logged.
                    loadingState(false);
                    String message = networkingError.getMessageText(getContext());
                    AppLog.error("SingleTicketsFetcherListener", message);
                }
            }
        });
    }

    /**
     * Creates a new adapter for the given inventory and shows the list.
     * @param ticketInventory the favorites to show
     */
    private void initAdapter(FavoriteInventory ticketInventory) {
        // The fragment is passed twice, since it implements both the adapter's loading listener
        // and DeleteFavoriteClickListener.
        adapter = new FavoriteListZoneTicketsAdapter(ticketInventory, this, this);
        adapter.setFragmentListener(this, REQUEST_SINGLE_BUY_AGAIN_ACTIVITY, REQUEST_MULTI_BUY_AGAIN_ACTIVITY, REQUEST_SEASON_BUY_AGAIN_ACTIVITY);
        // Each call replaces the whole adapter, so timer and swipe refreshes rebuild the list
        // rather than updating single rows.
        zoneTickets.setAdapter(adapter);
        // Tells RecyclerView that its own size does not change with adapter content, so content
        // changes need no relayout of the list itself.
        zoneTickets.setHasFixedSize(true);
        loadingState(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, and unknown request codes, are ignored.
        if (( requestCode == REQUEST_SINGLE_BUY_AGAIN_ACTIVITY || requestCode == REQUEST_SEASON_BUY_AGAIN_ACTIVITY ) && resultCode == Activity.RESULT_OK) {
            SnackbarHelper.showSuccess(getView(), getString(R.string.snackbar_purchase_ticket_success));
            // The host activity must also implement OnNavigationItemChangeListener for this cast
            // to succeed.
            new MyTicketsNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity());

        }
        if (requestCode == REQUEST_MULTI_BUY_AGAIN_ACTIVITY && resultCode == Activity.RESULT_OK) {
            SnackbarHelper.showSuccess(getView(), getString(R.string.snackbar_purchase_ticket_success));
            new MyClipcardsNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity());
        }
    }

    /**
     * Demonstrates the state of loading state for items in recyclerView
     * @param isLoading boolean - item loading state.
     */
    @Override
    public void onLoadingStateChanged(boolean isLoading) {
        // Only the progress overlay changes here; the list stays visible beneath the tinted
        // background.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setBackgroundResource(R.color.progress_bar_tint_background);
        } else {
            progressBar.setBackground(null);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeleteFavoriteClicked(final FavoriteModel favorite, int position) {
        DeleteFavoriteDialog dialog = DeleteFavoriteDialog.newInstance();
        dialog.setListener(new DeleteFavoriteDialog.Listener() {
            @Override
            public void onRemoveApproved() {
                // The row is removed only after the server answers with success.
                NetworkClient.get().getGarlarexAPI().deleteFavoritePurchase(favorite.id).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A reply that is not a success leaves the row in place and shows nothing
                        // to the user.
                        if (isAdded() && response.isSuccess()) {
                            adapter.removeFavorite(favorite);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable cause) {
                        if (isAdded()) {
                            // Network failures are shown on the root view and logged, but only
                            // while the fragment is still added.
                            NetworkingError.from(cause).showToUser(rootView);
                            AppLog.error(TAG, "Could not delete favorite", cause);
                        }
                    }
                });
            }
        });

        // The dialog is shown with its class name as tag.
        dialog.show(getFragmentManager());
    }

    /**
     * Timer Task that reloads the favorites every minute
     */
    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's background thread. Errors are ignored, so a failed background
            // refresh leaves the shown list as it is.
            MBApp.get().getFetchersFactory().getFavoriteInventoryFetcher().fetch(getContext(), new IFetcher.Listener<FavoriteInventory>() {
                @Override
                public void onFetchSuccess(FavoriteInventory value) {
                    if (isAdded()) {
                        initAdapter(value);
                    }
                }

                @Override
                public void onFetchError(NetworkingError networkingError) {
                    /* do nothing */
                }
            });
        }
    }

    private class RefreshFetcher implements IFetcher.Listener<FavoriteInventory> {

        @Override
        public void onFetchSuccess(FavoriteInventory value) {
            // The spinner is stopped only while the fragment is added, on both success and error.
            if( isAdded() ) {
                swipeRefreshLayout.setRefreshing(false);
                initAdapter(value);
            }
        }

        @Override
        public void onFetchError(NetworkingError networkingError) {
            if( isAdded() ) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
