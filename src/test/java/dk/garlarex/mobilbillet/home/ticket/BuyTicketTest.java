package dk.garlarex.mobilbillet.home.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardRequestActivity;
import dk.garlarex.mobilbillet.home.my.clipcards.MyClipcardsListFragment;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsListFragment;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.ticketserver.TicketServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Buying single-trip tickets from the menu's Buy ticket item, against the ticket server stand-in
 * and the DIBS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    private MBApp app;
    private MainActivity main;
    private Intent acceptIntent;

    @Before
    public void setUp() throws Exception {
        app = (MBApp) RuntimeEnvironment.getApplication();
        TicketServer.shared();
    }

    @Test
    public void twoTripsTypedInEndAsTicketsThatMyTicketsLists() throws Exception {
        logIn(PaymentType.Dibs);
        BuyTicketStartFragment start = openBuyTicket();
        View screen = start.getView();
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        pickTime(start, 23, 30);
        Activity accept = continueToAccept(screen);
        assertEquals("Adult", text(accept, R.id.label_value_type));
        assertEquals("60,00 kr.", text(accept, R.id.label_value_price_total));
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.check_add_to_favorites).performClick();
        payAndConfirm(accept, "4711", MyTicketsListFragment.class);

        // The second trip: a group, via another stop, tomorrow morning.
        start = openBuyTicket();
        screen = start.getView();
        chooseFromDropdown(screen.findViewById(R.id.ticket_type_dropdown), 3);
        clickTimes(screen.findViewById(R.id.pick_adults_count).findViewById(R.id.up), 2);
        clickTimes(screen.findViewById(R.id.pick_children_count).findViewById(R.id.up), 1);
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "nordbyen", "Nordbyen Skole");
        pickAddress(screen, R.id.edit_to_address, "havne", "Sydhavnen Havnegade");
        screen.findViewById(R.id.check_via_address).performClick();
        pickAddress(screen, R.id.edit_via_address, "vester", "Vestervang Kirke");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(start, tomorrow);
        pickTime(start, 9, 15);
        accept = continueToAccept(screen);
        assertEquals("Group", text(accept, R.id.label_value_type));
        assertEquals("2", text(accept, R.id.label_value_count_adult));
        assertEquals("1", text(accept, R.id.label_value_count_child));
        assertEquals("90,00 kr.", text(accept, R.id.label_value_price_total));
        accept.findViewById(R.id.check_accept).performClick();
        payAndConfirm(accept, "4712", MyTicketsListFragment.class);

        TicketInventory inventory = inventory();
        assertEquals(2, inventory.singleTripTickets.size());
        assertEquals("Vestervang Kirke", inventory.singleTripTickets.get(0).viaAddress);
        assertEquals("Centrum Station", inventory.singleTripTickets.get(1).startAddress);
        assertEquals(1, NetworkClient.get(app).getGarlarexAPI().getFavoriteInventory().execute().body().singleTripTickets.size());
        final View myTickets = main.findViewById(R.id.list_zonetickets);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findWithText(myTickets, "Group") != null && findWithText(myTickets, "Adult") != null;
            }
        });
    }

    @Test
    public void aLoggedOutBuyerLogsInOnTheApproveScreenAndGetsTheTicketAndTheClipcard() throws Exception {
        String phone = newCustomer(PaymentType.Dibs);
        View screen = openBuyTicket().getView();
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        Activity accept = continueToAccept(screen);
        assertEquals("Engby Mark", text(accept, R.id.label_value_to));
        logInToApprove(accept, phone);
        payAndConfirm(accept, "4713", MyTicketsListFragment.class);
        assertEquals("Engby Mark", inventory().singleTripTickets.get(0).endAddress);
        final View myTickets = main.findViewById(R.id.list_zonetickets);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findWithText(myTickets, "Adult") != null;
            }
        });

        MBApp.getAccountManager(app).logout();
        openFromMenu(R.string.nav_buy_clipcard);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MBDropdown) main.findViewById(R.id.clipcard_zone_count_dropdown)).getItemsCount() > 0;
            }
        });
        main.findViewById(R.id.btn_action_continue).performClick();
        acceptIntent = awaitStarted(main, BuyClipcardRequestActivity.class).intent;
        accept = Robolectric.buildActivity(BuyClipcardRequestActivity.class, acceptIntent).setup().get();
        logInToApprove(accept, phone);
        payAndConfirm(accept, "4714", MyClipcardsListFragment.class);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findWithText(main.findViewById(R.id.list_clipcards), "10 trips left") != null;
            }
        });
    }

    @Test
    public void theNearestStopFillsTheFromAddressFromTheDevicesLocation() throws Exception {
        logIn(PaymentType.Dibs);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.6765);
        here.setLongitude(12.5690);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        final LocationCompleteTextView from = (LocationCompleteTextView) openBuyTicket().getView().findViewById(R.id.edit_from_address);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return from.getText().length() > 0;
            }
        });
        assertEquals("Centrum Station", from.getText().toString());
        assertEquals("4301", from.getZone().zone);
    }

    @Test
    public void aPaymentLeftUnpaidEndsWithTheCancelMessageAndNoTicket() throws Exception {
        logIn(PaymentType.Dibs);
        BuyTicketStartFragment start = openBuyTicket();
        pickAddress(start.getView(), R.id.edit_from_address, "torv", "Torvet");
        Activity accept = continueToAccept(start.getView());
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult dibsStart = awaitStarted(accept, DibsPaymentActivity.class);
        Activity dibs = Robolectric.buildActivity(DibsPaymentActivity.class, dibsStart.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dibs.findViewById(R.id.dibs_payment_view).findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dibs_payment_was_canceled), text(dibs, R.id.snackbar_text));

        dibs.onBackPressed();
        shadowOf(accept).receiveResult(dibsStart.intent, shadowOf(dibs).getResultCode(), shadowOf(dibs).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.uierror_error_canceled), text(accept, R.id.snackbar_text));
        assertFalse(accept.isFinishing());
        assertEquals(0, inventory().singleTripTickets.size());
    }

    @Test
    public void aMobilePayCustomerPaysInTheMobilePayApp() throws Exception {
        logIn(PaymentType.MobilePay);
        PackageInfo mobilePayApp = new PackageInfo();
        mobilePayApp.packageName = "dk.danskebank.mobilepay";
        shadowOf(app.getPackageManager()).installPackage(mobilePayApp);
        BuyTicketStartFragment start = openBuyTicket();
        pickAddress(start.getView(), R.id.edit_from_address, "torv", "Torvet");
        final Activity accept = continueToAccept(start.getView());
        assertEquals(app.getString(R.string.payment_method_mobilepay), text(accept, R.id.label_value_payment_method));
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult pay = awaitStarted(accept, MobilePay.ACTION_PAY);
        MobilePay.getInstance().acceptPayment("mp-1");
        shadowOf(accept).receiveResult(pay.intent, Activity.RESULT_OK, new Intent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isFinishing();
            }
        });
        assertEquals(1, inventory().singleTripTickets.size());
    }

    /** A new customer paying by the payment type logs in. */
    private void logIn(PaymentType paymentType) throws Exception {
        final AccountManager.Result[] result = new AccountManager.Result[1];
        MBApp.getAccountManager(app).login(newCustomer(paymentType), "45", "hemmelig", new ResultCallback<AccountManager.Result>() {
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
    }

    /** A new customer paying by the payment type, with password "hemmelig"; gives the phone number. */
    private String newCustomer(PaymentType paymentType) throws Exception {
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Bo";
        request.phoneNumber = String.valueOf(20000000 + System.nanoTime() % 70000000);
        request.countryCode = "45";
        request.password = "hemmelig";
        request.paymentProvider = paymentType;
        assertTrue(NetworkClient.get(app).getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        return request.phoneNumber;
    }

    /** Approve asks for the login: a wrong password shows its message, the right one returns to the approve screen. */
    private void logInToApprove(Activity accept, String phone) throws Exception {
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult loginStart = awaitStarted(accept, LoginActivity.class);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginStart.intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_mobile)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText("forkert");
        login.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.snackbar_text) != null;
            }
        });
        assertEquals(app.getString(R.string.error_server_grant_type), text(login, R.id.snackbar_text));
        ((EditText) login.findViewById(R.id.edit_password)).setText("hemmelig");
        login.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        shadowOf(accept).receiveResult(loginStart.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Opens the screen through the side menu's Buy ticket item. */
    private BuyTicketStartFragment openBuyTicket() throws Exception {
        return (BuyTicketStartFragment) openFromMenu(R.string.nav_buy_ticket);
    }

    /** Opens the screen of the side menu's item with this title. */
    private Fragment openFromMenu(int title) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (findWithText(menu.getChildAt(i), app.getString(title)) != null) {
                menu.getChildAt(i).performClick();
            }
        }
        // The screen opens once the drawer has slid shut; frames are not drawn here, so the
        // drawer's scroll is driven by hand.
        for (int i = 0; i < 100 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types part of an address, waits for the server's suggestions and picks one. */
    private void pickAddress(View screen, int fieldId, String typed, final String pick) throws Exception {
        final LocationCompleteTextView field = (LocationCompleteTextView) screen.findViewById(fieldId);
        field.setText(typed);
        // Suggestions are asked for after a second without typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getAdapter().getCount() > 0 && pick.equals(field.getAdapter().getItem(0));
            }
        });
        field.setText(pick);
        assertNotNull(field.getZone());
    }

    private void pickDate(Fragment start, Calendar day) {
        View date = start.getView().findViewById(R.id.edit_departure_date);
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) start.getFragmentManager()
                .findFragmentByTag("DatePickerFragment")).getDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the dropdown's list and taps the item at the position. */
    private static void chooseFromDropdown(View dropdown, int position) {
        dropdown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickTimes(View button, int times) {
        for (int i = 0; i < times; i++) {
            button.performClick();
        }
    }

    private void pickTime(Fragment start, int hour, int minute) {
        View time = start.getView().findViewById(R.id.edit_departure_time);
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) start.getFragmentManager()
                .findFragmentByTag("TimePickerFragment")).getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Continue makes the basket on the server; the accept screen opens with it. */
    private Activity continueToAccept(View screen) throws Exception {
        View continueButton = screen.findViewById(R.id.btn_action_continue);
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        acceptIntent = awaitStarted(main, BuyTicketRequestActivity.class).intent;
        return Robolectric.buildActivity(BuyTicketRequestActivity.class, acceptIntent).setup().get();
    }

    /** Approve opens the DIBS window; the stand-in pays, the paid basket is confirmed and the main screen shows the screen after it. */
    private void payAndConfirm(final Activity accept, String transaction, Class<? extends Fragment> shown) throws Exception {
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult dibsStart = awaitStarted(accept, DibsPaymentActivity.class);
        Activity dibs = Robolectric.buildActivity(DibsPaymentActivity.class, dibsStart.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DibsPayment window = (DibsPayment) dibs.findViewById(R.id.dibs_payment_view);
        window.acceptPayment(transaction);
        window.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        assertTrue(dibs.isFinishing());
        shadowOf(accept).receiveResult(dibsStart.intent, shadowOf(dibs).getResultCode(), shadowOf(dibs).getResultIntent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isFinishing();
            }
        });
        shadowOf(main).receiveResult(acceptIntent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    /** Waits for the activity to start one of the class for a result (skipping others, e.g. the permission prompt). */
    private static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> started) throws Exception {
        return awaitStarted(activity, started.getName());
    }

    /** The same for an activity named by its class or its action. */
    private static ShadowActivity.IntentForResult awaitStarted(Activity activity, final String started) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); next != null && found[0] == null;
                        next = shadow.getNextStartedActivityForResult()) {
                    if (started.equals(next.intent.getAction())
                            || (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(started))) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private TicketInventory inventory() throws Exception {
        return NetworkClient.get(app).getGarlarexAPI().getTicketsInventory(MBApp.getDeviceIdController(app).getPlain()).execute().body();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View findWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
