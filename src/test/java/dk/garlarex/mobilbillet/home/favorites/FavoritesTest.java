package dk.garlarex.mobilbillet.home.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardRequestActivity;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsListFragment;
import dk.garlarex.mobilbillet.home.season.BuySeasonCardActivity;
import dk.garlarex.mobilbillet.home.ticket.BuyTicketRequestActivity;
import dk.garlarex.mobilbillet.model.CustomerIdModel;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.ticketserver.TicketServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * Favourites against the ticket server stand-in: a customer with a single ticket and a clipcard
 * bought with "add to favourites", opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private MBApp app;
    private NetworkClient client;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private FavoritesListFragment fragment;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = (MBApp) RuntimeEnvironment.getApplication();
        TicketServer.shared();
        client = NetworkClient.get(app);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DeviceIdController(app).getPlain() != null;
            }
        });
        loginNewCustomer();
        buySingleTicket();
        buyClipcard();
    }

    @After
    public void tearDown() {
        // Pausing cancels the fragment's refresh Timer
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    @Test
    public void theMenuListsTheFavouritesAndPullAndTimerReloadThem() throws Exception {
        openFavourites(4);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.favorites_singletickets_title_no_season), text(0, R.id.title));
        assertEquals("2", text(1, R.id.zoneticket_zonescount));
        assertEquals(app.getString(R.string.favorites_multitickets_title), text(2, R.id.title));
        assertEquals(app.getString(R.string.favorites_multiticket_listitem_title), text(3, R.id.zoneticket_title));

        // A pull: the layout's refresh listener, as its drag gesture calls it
        buySingleTicket();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        awaitCount(5);

        // The timer's task, run on a thread of its own as the fragment's Timer runs it each minute
        buySingleTicket();
        Constructor<?> task = Class.forName(FavoritesListFragment.class.getName() + "$RefreshTimerTask").getDeclaredConstructor(FavoritesListFragment.class);
        task.setAccessible(true);
        Thread timer = new Thread((TimerTask) task.newInstance(fragment));
        timer.start();
        timer.join();
        awaitCount(6);
    }

    @Test
    public void tappingAFavouriteOpensANewBasketAndBuyingItAgainMakesASecondTicket() throws Exception {
        buySeasonCard();
        openFavourites(5);
        final ShadowActivity shadowMain = shadowOf(main);

        // Rows: single header, single ticket, season card (in the single section), clipcard header, clipcard
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent clipcard = awaitStarted(shadowMain, BuyClipcardRequestActivity.class);
        assertTrue(clipcard.getBooleanExtra(BuyClipcardRequestActivity.IS_FROM_FAVORITES_KEY, false));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        awaitStarted(shadowMain, BuySeasonCardActivity.class);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent again = awaitStarted(shadowMain, BuyTicketRequestActivity.class);

        // The accept screen, paid through the DIBS card window (the test lets the card be accepted)
        ActivityController<BuyTicketRequestActivity> controller = Robolectric.buildActivity(BuyTicketRequestActivity.class, again).setup();
        final BuyTicketRequestActivity request = controller.get();
        assertEquals("Centrum Station", ((TextView) request.findViewById(R.id.label_value_from)).getText().toString());
        assertEquals("Nordbyen Skole", ((TextView) request.findViewById(R.id.label_value_to)).getText().toString());
        assertEquals(View.GONE, request.findViewById(R.id.check_add_to_favorites).getVisibility());
        ((CheckBox) request.findViewById(R.id.check_accept)).setChecked(true);
        request.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(DibsPaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        ActivityController<DibsPaymentActivity> dibsController = Robolectric.buildActivity(DibsPaymentActivity.class, payment.intent).setup();
        final DibsPaymentActivity dibsActivity = dibsController.get();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dibsActivity.findViewById(R.id.dibs_payment_view) != null;
            }
        });
        DibsPayment dibs = (DibsPayment) dibsActivity.findViewById(R.id.dibs_payment_view);
        dibs.acceptPayment("4712");
        dibs.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(request).receiveResult(payment.intent, shadowOf(dibsActivity).getResultCode(), shadowOf(dibsActivity).getResultIntent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return request.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals(2, client.getGarlarexAPI().getTicketsInventory(new DeviceIdController(app).getPlain()).execute().body().singleTripTickets.size());
        assertEquals(1, favourites().singleTripTickets.size());

        // Back on the favourites, the purchase leads on to My tickets
        shadowMain.receiveResult(again, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyTicketsListFragment);
    }

    @Test
    public void aLongPressAsksAndDeletesTheFavouriteOnTheServerAndFromTheList() throws Exception {
        openFavourites(4);
        confirmDelete(3);
        awaitCount(2);
        assertEquals(0, favourites().multiTripTickets.size());
        assertEquals(1, favourites().singleTripTickets.size());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheRow() throws Exception {
        openFavourites(4);
        // Already gone on the server (deleted elsewhere), so the server answers 404
        assertTrue(client.getGarlarexAPI().deleteFavoritePurchase(favourites().multiTripTickets.get(0).id).execute().isSuccess());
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
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeleteFavoriteDialog dialog = (DeleteFavoriteDialog) main.getSupportFragmentManager().findFragmentByTag(DeleteFavoriteDialog.class.getSimpleName());
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.favorites_delete_title), ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.action_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity, its side menu opened and Favourites chosen. */
    private void openFavourites(int rows) throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.main_menu);
        String title = app.getString(R.string.nav_profile_favorites);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = menu.findViewHolderForAdapterPosition(i).itemView;
            TextView rowTitle = (TextView) row.findViewById(R.id.title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                row.performClick();
                break;
            }
        }
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof FavoritesListFragment);
        fragment = (FavoritesListFragment) shown;
        list = (RecyclerView) fragment.getView().findViewById(R.id.list_zonetickets);
        awaitCount(rows);
    }

    private void awaitCount(final int count) throws Exception {
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The next activity of that class the main screen starts. */
    private static Intent awaitStarted(final ShadowActivity activity, final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = next.intent;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private FavoriteInventory favourites() throws Exception {
        return client.getGarlarexAPI().getFavoriteInventory().execute().body();
    }

    /** A single ticket from Centrum to Nordbyen, bought through the app's own calls. */
    private void buySingleTicket() throws Exception {
        SingleTripTicketBasketCreateModel order = new SingleTripTicketBasketCreateModel();
        order.numberOfAdults = 1;
        order.numberOfChildren = 0;
        order.numberOfSeniors = 0;
        order.startZone = "4301";
        order.startAddress = "Centrum Station";
        order.endZone = "4302";
        order.endAddress = "Nordbyen Skole";
        order.deviceId = new DeviceIdController(app).getPlain();
        confirm(client.getGarlarexAPI().orderSingleTrip(order).execute().body().orderId);
    }

    private void buyClipcard() throws Exception {
        MultiTripTicketBasketCreateModel order = new MultiTripTicketBasketCreateModel();
        order.passengerType = PassengerTypeModel.Adult;
        order.numberOfZones = 3;
        confirm(client.getGarlarexAPI().orderMultiTrip(order).execute().body().orderId);
    }

    /** A 30-day season card from Centrum to Østerstrand, with a birthday as its id. */
    private void buySeasonCard() throws Exception {
        SeasonTicketBasketCreateModel order = new SeasonTicketBasketCreateModel();
        order.seasonTicketTypeId = 1;
        order.numberOfAdults = 1;
        order.startZone = "4301";
        order.startAddress = "Centrum Station";
        order.endZone = "4305";
        order.endAddress = "Østerstrand";
        order.validFrom = TicketHelper.prepareDateForServer(new Date());
        order.validTo = TicketHelper.prepareDateForServer(new Date(System.currentTimeMillis() + 29 * 86400000L));
        order.deviceId = new DeviceIdController(app).getPlain();
        order.customerIdentification = new CustomerIdModel();
        order.customerIdentification.idTypeId = 1;
        order.customerIdentification.idData = "01012000";
        confirm(client.getGarlarexAPI().orderSeasonTicket(order).execute().body().orderId);
    }

    private void confirm(String orderId) throws Exception {
        OrderConfirmModel confirm = new OrderConfirmModel();
        confirm.orderId = orderId;
        confirm.addToFavorites = true;
        assertTrue(client.getGarlarexAPI().confirmPurchaseMobilePay(confirm).execute().isSuccess());
    }

    private void loginNewCustomer() throws Exception {
        String phone = String.valueOf(20000000 + System.nanoTime() % 70000000);
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = phone;
        request.countryCode = "45";
        request.password = "hemmelig";
        assertTrue(client.getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        final AccountManager.Result[] result = new AccountManager.Result[1];
        MBApp.getAccountManager(app).login(phone, "45", "hemmelig", new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result returnItem) {
                result[0] = returnItem;
            }
        });
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0].get());
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    private static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
