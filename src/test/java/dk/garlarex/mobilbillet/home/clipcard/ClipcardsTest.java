package dk.garlarex.mobilbillet.home.clipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.ticketserver.TicketServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The clipcard jobs as a user does them, from the side menu, against the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipcardsTest {

    private MBApp app;
    private NetworkClient client;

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
    }

    @Test
    public void aClipcardBoughtFromTheMenuIsListedWithItsTrips() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        ShadowActivity.IntentForResult basket = continueWithZones(main, "Engby Mark", "5");
        // The accept screen pays by card and confirms.
        ActivityController<BuyClipcardRequestActivity> request = Robolectric.buildActivity(BuyClipcardRequestActivity.class, basket.intent).setup();
        final BuyClipcardRequestActivity accept = request.get();
        assertEquals("10", ((TextView) accept.findViewById(R.id.label_value_trips)).getText().toString());
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult payment = awaitStarted(accept, DibsPaymentActivity.class);
        ActivityController<DibsPaymentActivity> card = Robolectric.buildActivity(DibsPaymentActivity.class, payment.intent).setup();
        DibsPayment window = (DibsPayment) card.get().findViewById(R.id.dibs_payment_view);
        window.acceptPayment("4712");
        window.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(accept).receiveResult(payment.intent, shadowOf(card.get()).getResultCode(), shadowOf(card.get()).getResultIntent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isFinishing();
            }
        });
        shadowOf(main).receiveResult(basket.intent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());

        // My clipcards shows it with its trips and the message of the purchase.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedTrips(main).size() == 1;
            }
        });
        assertEquals("10 trips left", listedTrips(main).get(0));
        assertEquals(app.getString(R.string.snackbar_purchase_ticket_success), snackbarText(main));
        assertEquals(5, clipcards().get(0).numberOfZones);
        controller.pause().stop().destroy();
    }

    @Test
    public void myClipcardsListsEachCardWithItsTripsLeftUnderItsTitle() throws Exception {
        ownedClipcard();
        ownedClipcard();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        openMenuItem(main, R.string.nav_profile_my_clipcards);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedTrips(main).size() == 2;
            }
        });
        assertEquals("10 trips left", listedTrips(main).get(1));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_clipcards);
        assertEquals(app.getString(R.string.my_clipcards_valid_title), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.nav_profile_my_clipcards), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void tripsUsedFromAClipcardBecomeTicketsAndAreTakenOffTheCard() throws Exception {
        ownedClipcard();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        useTrips(main, 1, false);
        assertEquals(1, listedTickets(main));
        assertEquals(app.getString(R.string.snackbar_purchase_ticket_success), snackbarText(main));
        useTrips(main, 2, true);
        assertEquals(2, listedTickets(main));
        int fromTomorrow = 0;
        for (MultiTripIssuedTicketModel ticket : inventory().multiTripIssuedTickets) {
            fromTomorrow += DateTimeUtils.parse(ticket.validFrom).getTime() > System.currentTimeMillis() + 12 * 3600000L ? 1 : 0;
        }
        assertEquals(1, fromTomorrow);

        openMyClipcards(main);
        assertEquals("7 trips left", listedTrips(main).get(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyFromAddressShowsItsMessageAndUsesNoTrip() throws Exception {
        ownedClipcard();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openMyClipcards(main.get());
        ActivityController<UseTripClipcardActivity> controller = tapClipcard(main.get());
        final UseTripClipcardActivity activity = controller.get();
        activity.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarText(activity) != null;
            }
        });
        assertEquals(app.getString(R.string.error_server_invalid_zone_number), snackbarText(activity));
        assertEquals(10, clipcards().get(0).tripsLeft);
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void aClipcardInsideOneZoneIsBoughtForTheTwoZonesTheDropdownShows() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult basket = continueWithZones(controller.get(), "Torvet", "2");
        BuyClipcardRequestActivity accept = Robolectric.buildActivity(BuyClipcardRequestActivity.class, basket.intent).setup().get();
        assertEquals("2", ((TextView) accept.findViewById(R.id.label_value_zone_count)).getText().toString());
        controller.pause().stop().destroy();
    }

    /** Buy clipcard from the menu: the zones from Centrum Station to the stop, as the dropdown shows them, then Continue. */
    private static ShadowActivity.IntentForResult continueWithZones(final MainActivity main, String to, String zones) throws Exception {
        openMenuItem(main, R.string.nav_buy_clipcard);

        // The zone count from two addresses, counted by the server.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MBDropdown) main.findViewById(R.id.clipcard_zone_count_dropdown)).getItemsCount() > 0;
            }
        });
        main.findViewById(R.id.btn_action_calc_zones).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BuyClipcardStartFragment::CalcNumberOfZonesDialog");
        pickAddress(dialog.getDialog().findViewById(R.id.edit_from_address), "Centrum Station");
        pickAddress(dialog.getDialog().findViewById(R.id.edit_to_address), to);
        dialog.getDialog().findViewById(R.id.btn_action_calc).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.label_zone_count_summary).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(zones, ((TextView) main.findViewById(R.id.clipcard_zone_count_dropdown)).getText().toString().replaceAll("\\D", ""));
        // Continue makes the basket.
        main.findViewById(R.id.btn_action_continue).performClick();
        return awaitStarted(main, BuyClipcardRequestActivity.class);
    }

    /**
     * From My clipcards: taps the card, uses this many trips from Centrum Station, now or from
     * tomorrow, approves and hands the result back, so that My tickets is shown.
     */
    private void useTrips(final MainActivity main, int trips, boolean tomorrow) throws Exception {
        openMyClipcards(main);
        ActivityController<UseTripClipcardActivity> controller = tapClipcard(main);
        final UseTripClipcardActivity activity = controller.get();

        MBDropdown tripsCount = (MBDropdown) activity.findViewById(R.id.trips_count_dropdown);
        tripsCount.performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView choices = findList(windows.get(windows.size() - 1));
        choices.performItemClick(null, trips - 1, trips - 1);
        assertEquals(String.valueOf(trips), tripsCount.getText().toString());

        if (tomorrow) {
            long now = SystemClock.uptimeMillis();
            activity.findViewById(R.id.edit_departure_date).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DateOfDepartureDatePicker")).getDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 1);
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        final LocationCompleteTextView from = (LocationCompleteTextView) activity.findViewById(R.id.edit_from_address);
        pickAddress(from, "Centrum Station");
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_action_continue).isEnabled();
            }
        });
        activity.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.label_value_trip_count) != null;
            }
        });
        assertEquals(String.valueOf(trips), ((TextView) activity.findViewById(R.id.label_value_trip_count)).getText().toString());
        assertEquals("Centrum", ((TextView) activity.findViewById(R.id.label_value_start_zone)).getText().toString());

        activity.findViewById(R.id.btn_action_approve).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().stop().destroy();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.list_zonetickets) != null && listedTickets(main) > 0;
            }
        });
    }

    private static void openMyClipcards(final MainActivity main) throws Exception {
        openMenuItem(main, R.string.nav_profile_my_clipcards);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listedTrips(main).isEmpty();
            }
        });
    }

    /** Taps the first clipcard of My clipcards (after the header) and starts what it opens. */
    private static ActivityController<UseTripClipcardActivity> tapClipcard(MainActivity main) throws Exception {
        ((RecyclerView) main.findViewById(R.id.list_clipcards)).getChildAt(1).performClick();
        Intent intent = awaitStarted(main, UseTripClipcardActivity.class).intent;
        return Robolectric.buildActivity(UseTripClipcardActivity.class, intent).setup();
    }

    /** The ticket rows of My tickets. */
    private static int listedTickets(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_zonetickets);
        int tickets = 0;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            tickets += list.getChildAt(i).findViewById(R.id.zoneticket_title) != null ? 1 : 0;
        }
        return tickets;
    }

    /**
     * Taps the side menu's entry with this title. The drawer's slides end at once, since
     * Robolectric does not draw the frames that would move them.
     */
    private static void openMenuItem(MainActivity main, int title) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.main_menu);
        String text = main.getString(title);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i).findViewById(R.id.title);
            if (row != null && text.equals(row.getText().toString())) {
                menu.getChildAt(i).performClick();
                drawer.closeDrawer(GravityCompat.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** The rows of My clipcards: the trips left of each. */
    private static List<String> listedTrips(MainActivity main) {
        List<String> trips = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_clipcards);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView trip = (TextView) list.getChildAt(i).findViewById(R.id.zoneticket_extra_line2);
            if (trip != null) {
                trips.add(trip.getText().toString());
            }
        }
        return trips;
    }

    /** Types a stop and picks it from the suggestions once the server has sent them. */
    private static void pickAddress(View field, final String stop) throws Exception {
        final LocationCompleteTextView address = (LocationCompleteTextView) field;
        address.setText(stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return address.getAdapter().getCount() > 0;
            }
        });
        address.setText(address.getAdapter().getItem(0).toString());
    }

    /**
     * The next start of this activity class; other starts before it, such as the location
     * permission request, are passed over.
     */
    private static ShadowActivity.IntentForResult awaitStarted(final Activity activity, final Class<?> started) throws Exception {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivityForResult();
                return next[0] != null && next[0].intent.getComponent() != null
                        && next[0].intent.getComponent().getClassName().equals(started.getName());
            }
        });
        return next[0];
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String snackbarText(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** A clipcard of the customer's own, bought and confirmed on the server. */
    private MultiTripTicketModel ownedClipcard() throws Exception {
        MultiTripTicketBasketCreateModel order = new MultiTripTicketBasketCreateModel();
        order.passengerType = PassengerTypeModel.Adult;
        order.numberOfZones = 3;
        OrderConfirmModel confirm = new OrderConfirmModel();
        confirm.orderId = client.getGarlarexAPI().orderMultiTrip(order).execute().body().orderId;
        assertTrue(client.getGarlarexAPI().confirmPurchaseMobilePay(confirm).execute().isSuccess());
        return clipcards().get(0);
    }

    private List<MultiTripTicketModel> clipcards() throws Exception {
        return inventory().multiTripTickets;
    }

    private TicketInventory inventory() throws Exception {
        return client.getGarlarexAPI().getTicketsInventory(new DeviceIdController(app).getPlain()).execute().body();
    }

    private void loginNewCustomer() throws Exception {
        String phone = String.valueOf(20000000 + System.nanoTime() % 70000000);
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = phone;
        request.countryCode = "45";
        request.password = "hemmelig";
        request.paymentProvider = PaymentType.Dibs;
        request.paymentToken = "4711";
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
