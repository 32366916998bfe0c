/*
 * Robolectric tests of the favourites list. setUp waits for a device id, logs in a new customer
 * and buys one single ticket and one clipcard as favourites, so each test starts from a known set
 * of rows. openFavourites builds MainActivity, picks the menu entry and waits in awaitCount until
 * the adapter holds the expected row count. It stores the activity, fragment and list in fields
 * that text, confirmDelete and the assertions then read. Reflection reaches the pull listener and
 * the timer task, so both reload paths run without a gesture or waiting for the schedule, and
 * favourites() reads the server's favourite inventory directly to check what a delete or purchase
 * changed.
 */
package dk.garlarex.mobilbillet.home.favorites;

import static dk.garlarex.mobilbillet.TestSupport.api;
import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.awaitStarted;
import static dk.garlarex.mobilbillet.TestSupport.buyClipcard;
import static dk.garlarex.mobilbillet.TestSupport.buySeasonCard;
import static dk.garlarex.mobilbillet.TestSupport.confirm;
import static dk.garlarex.mobilbillet.TestSupport.inventory;
import static dk.garlarex.mobilbillet.TestSupport.layOutAllRows;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMenuItem;
import static dk.garlarex.mobilbillet.TestSupport.payByDibs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardRequestActivity;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsListFragment;
import dk.garlarex.mobilbillet.home.season.BuySeasonCardActivity;
import dk.garlarex.mobilbillet.home.ticket.BuyTicketRequestActivity;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.navigation.items.WelcomeNavigationItem;
import dk.garlarex.mobilbillet.remote.DeviceIdController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Favourites against the ticket server stand-in: a customer with a single ticket and a clipcard
 * bought with "add to favourites", opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Fetched once per test instance; the cast gives access to the app's own getters used below.
     */
    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can take the activity through its lifecycle; it stays null in a test that
     * never calls openFavourites, hence the null check there.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Set by openFavourites and null before it, like list below.
     */
    private FavoritesListFragment fragment;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The purchases below put this device id into their orders, so setUp polls until
        // DeviceIdController reports one, giving up after the limit awaitMain takes as its first
        // argument.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DeviceIdController(app).getPlain() != null;
            }
        });
        // Each purchase here is marked as a favourite, so the list opens with four rows: a header
        // and a row for the single ticket, then a header and a row for the clipcard.
        logInNewCustomer(null);
        buySingleTicket();
        buyClipcard(true);
    }

    @After
    public void tearDown() {
        // Pausing cancels the fragment's refresh Timer
        if (mainController != null) {
            // Controller steps must run in lifecycle order; destroy alone would skip the pause
            // that cancels the timer.
            mainController.pause().stop().destroy();
        }
    }

    @Test
    public void theMenuListsTheFavouritesAndPullAndTimerReloadThem() throws Exception {
        openFavourites(4);
        // Rows 0 and 2 are the section headers, row 1 the single ticket from setUp, row 3 the
        // clipcard.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.favorites_singletickets_title_no_season), text(0, R.id.title));
        assertEquals("2", text(1, R.id.zoneticket_zonescount));
        assertEquals(app.getString(R.string.favorites_multitickets_title), text(2, R.id.title));
        assertEquals(app.getString(R.string.favorites_multiticket_listitem_title), text(3, R.id.zoneticket_title));

        // A pull: the layout's refresh listener, as its drag gesture calls it
        buySingleTicket();
        // mListener is a private field of SwipeRefreshLayout that holds the fragment's
        // OnRefreshListener; reading it depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        // The ticket bought just before joins the single section, so a reload makes five rows.
        awaitCount(5);

        // The timer's task, run on a thread of its own as the fragment's Timer runs it each minute
        buySingleTicket();
        // The constructor is looked up with the fragment as its sole parameter, so the task is
        // built against the very fragment on screen.
        Constructor<?> task = Class.forName(FavoritesListFragment.class.getName() + "$RefreshTimerTask").getDeclaredConstructor(FavoritesListFragment.class);
        task.setAccessible(true);
        // TimerTask is a Runnable, so a plain Thread runs it off the main thread; join waits for
        // run to return, and awaitCount then waits for the sixth row the reload posts back.
        Thread timer = new Thread((TimerTask) task.newInstance(fragment));
        timer.start();
        timer.join();
        awaitCount(6);
    }

    @Test
    public void tappingAFavouriteOpensANewBasketAndBuyingItAgainMakesASecondTicket() throws Exception {
        // A third favourite, placed in the single section, raises the row count from four to five.
        buySeasonCard(1, "01012000", true);
        openFavourites(5);

        // Rows: single header, single ticket, season card (in the single section), clipcard header, clipcard
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        // The clipcard row must open its purchase flagged as coming from favourites.
        Intent clipcard = awaitStarted(main, BuyClipcardRequestActivity.class).intent;
        assertTrue(clipcard.getBooleanExtra(BuyClipcardRequestActivity.IS_FROM_FAVORITES_KEY, false));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        awaitStarted(main, BuySeasonCardActivity.class);

        // Re-buying the single ticket; the captured intent carries the basket into the request
        // screen built below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent again = awaitStarted(main, BuyTicketRequestActivity.class).intent;

        // The accept screen, paid through the DIBS card window (the test lets the card be accepted);
        // back on the favourites, the purchase leads on to My tickets
        BuyTicketRequestActivity request = Robolectric.buildActivity(BuyTicketRequestActivity.class, again).setup().get();
        assertEquals("Centrum Station", ((TextView) request.findViewById(R.id.label_value_from)).getText().toString());
        assertEquals("Nordbyen Skole", ((TextView) request.findViewById(R.id.label_value_to)).getText().toString());
        // The add-to-favourites box is hidden because the purchase already comes from a favourite.
        assertEquals(View.GONE, request.findViewById(R.id.check_add_to_favorites).getVisibility());
        payByDibs(request, "4712", main);
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        // Two tickets now exist (the one from setUp and this one) but still one single favourite:
        // buying a favourite again adds no duplicate favourite.
        assertEquals(2, inventory().singleTripTickets.size());
        assertEquals(1, favourites().singleTripTickets.size());
        // After a paid purchase the main screen moves on to My tickets.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyTicketsListFragment);
    }

    @Test
    public void aLongPressAsksAndDeletesTheFavouriteOnTheServerAndFromTheList() throws Exception {
        openFavourites(4);
        // Position 3 is the clipcard; once it goes, its section header goes with it, leaving four
        // rows minus two.
        confirmDelete(3);
        awaitCount(2);
        assertEquals(0, favourites().multiTripTickets.size());
        assertEquals(1, favourites().singleTripTickets.size());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheRow() throws Exception {
        openFavourites(4);
        // Already gone on the server (deleted elsewhere), so the server answers 404
        assertTrue(api().deleteFavoritePurchase(favourites().multiTripTickets.get(0).id).execute().isSuccess());
        confirmDelete(3);
        // The server answers at once; its answer reaches the main looper well within a second
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Long press on a row, then the dialog's positive action. */
    private void confirmDelete(int position) {
        // The long press posts the dialog; idling the main looper commits its transaction so
        // findFragmentByTag can see it.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up under its class's simple name as tag.
        DeleteFavoriteDialog dialog = (DeleteFavoriteDialog) main.getSupportFragmentManager().findFragmentByTag(DeleteFavoriteDialog.class.getSimpleName());
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.favorites_delete_title), ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.action_positive).performClick();
        // Lets the delete request and its posted callbacks start before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity, its side menu opened and Favourites chosen. */
    private void openFavourites(int rows) throws Exception {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        openMenuItem(main, R.string.nav_profile_favorites);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof FavoritesListFragment);
        fragment = (FavoritesListFragment) shown;
        list = (RecyclerView) fragment.getView().findViewById(R.id.list_zonetickets);
        awaitCount(rows);
    }

    private void awaitCount(final int count) throws Exception {
        // The adapter is null until the first load arrives, so both a present adapter and the
        // exact count are required.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        // Lays out every row so findViewHolderForAdapterPosition returns a holder for rows off
        // screen too; without it such positions give null.
        layOutAllRows(list);
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private FavoriteInventory favourites() throws Exception {
        // A synchronous call; body() is read without checking the response's status.
        return api().getFavoriteInventory().execute().body();
    }

    /** A single ticket from Centrum to Nordbyen, bought through the app's own calls. */
    private void buySingleTicket() throws Exception {
        // The same order model the app sends: one adult, from zone 4301 to zone 4302, with the
        // addresses the request screen shows later.
        SingleTripTicketBasketCreateModel order = new SingleTripTicketBasketCreateModel();
        order.numberOfAdults = 1;
        order.numberOfChildren = 0;
        order.numberOfSeniors = 0;
        order.startZone = "4301";
        order.startAddress = "Centrum Station";
        order.endZone = "4302";
        order.endAddress = "Nordbyen Skole";
        // Non-null here because setUp waited for it.
        order.deviceId = new DeviceIdController(app).getPlain();
        // Each call adds a single-ticket favourite, as the growing row counts in the first test
        // show.
        confirm(api().orderSingleTrip(order).execute().body().orderId, true);
    }

    @Test
    public void leavingBeforeASeasonFavouritesIdImageArrivesIsNoCrash() throws Exception {
        buySeasonCard(1, "01012000", true);
        openFavourites(5);
        // The season card: its id image is asked for, then the basket ordered
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        main.onMenuItemClicked(new WelcomeNavigationItem());
        // Runs the main looper for about a second so any late answer is delivered after the screen
        // is gone.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The late answer must open no purchase screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
