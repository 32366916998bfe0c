/*
 * Robolectric tests buy single-trip tickets, and in one case a clipcard, from the side menu: from
 * route entry through the accept screen to payment, with results checked in the server's inventory
 * and on the My tickets list. openBuyTicket builds a new MainActivity and returns its
 * BuyTicketStartFragment. continueToAccept presses Continue and builds BuyTicketRequestActivity
 * from the intent that main started. payAndConfirm pays through payByDibs and checks which
 * fragment main shows. Robolectric only records started activities, so each step builds the next
 * activity from the captured intent and hands results back with receiveResult; helpers that use
 * main must run after it has been set.
 */
package dk.garlarex.mobilbillet.home.ticket;

import static dk.garlarex.mobilbillet.TestSupport.api;
import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.awaitStarted;
import static dk.garlarex.mobilbillet.TestSupport.chooseFromDropdown;
import static dk.garlarex.mobilbillet.TestSupport.findText;
import static dk.garlarex.mobilbillet.TestSupport.inventory;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.newCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMenuItem;
import static dk.garlarex.mobilbillet.TestSupport.payByDibs;
import static dk.garlarex.mobilbillet.TestSupport.pickAddress;
import static dk.garlarex.mobilbillet.TestSupport.pickDate;
import static dk.garlarex.mobilbillet.TestSupport.pickTime;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static dk.garlarex.mobilbillet.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardRequestActivity;
import dk.garlarex.mobilbillet.home.my.clipcards.MyClipcardsListFragment;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsListFragment;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;

import java.util.Calendar;
import java.util.concurrent.Callable;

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

    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();
    /**
     * Reassigned by openBuyTicket and after logout; continueToAccept and payAndConfirm use
     * whichever instance was built last.
     */
    private MainActivity main;

    @Test
    public void twoTripsTypedInEndAsTicketsThatMyTicketsLists() throws Exception {
        logInNewCustomer(PaymentType.Dibs);
        BuyTicketStartFragment start = openBuyTicket();
        View screen = start.getView();
        // The to-address tab is chosen before the to address is picked.
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        pickTime(main, R.id.edit_departure_time, "TimePickerFragment", 23, 30);
        Activity accept = continueToAccept(screen);
        assertEquals("Adult", text(accept, R.id.label_value_type));
        // The total shows with a comma as decimal separator and a "kr." suffix.
        assertEquals("60,00 kr.", text(accept, R.id.label_value_price_total));
        // Ticking this is why the favorite inventory holds exactly one ticket at the end.
        accept.findViewById(R.id.check_add_to_favorites).performClick();
        payAndConfirm(accept, "4711", MyTicketsListFragment.class);

        // The second trip: a group, via another stop, tomorrow morning.
        start = openBuyTicket();
        screen = start.getView();
        // Index 3 of the type dropdown is the type the accept screen later shows as "Group".
        chooseFromDropdown(screen.findViewById(R.id.ticket_type_dropdown), 3);
        // Two taps on adults and one on children end at the counts 2 and 1 asserted below.
        clickTimes(screen.findViewById(R.id.pick_adults_count).findViewById(R.id.up), 2);
        clickTimes(screen.findViewById(R.id.pick_children_count).findViewById(R.id.up), 1);
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "nordbyen", "Nordbyen Skole");
        pickAddress(screen, R.id.edit_to_address, "havne", "Sydhavnen Havnegade");
        // The via box is ticked before the via address is picked.
        screen.findViewById(R.id.check_via_address).performClick();
        pickAddress(screen, R.id.edit_via_address, "vester", "Vestervang Kirke");
        // Counted from today, so the chosen date always lies in the future.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(main, R.id.edit_departure_date, "DatePickerFragment", tomorrow);
        pickTime(main, R.id.edit_departure_time, "TimePickerFragment", 9, 15);
        // The second basket totals 90,00 kr. against 60,00 kr. for the single adult.
        accept = continueToAccept(screen);
        assertEquals("Group", text(accept, R.id.label_value_type));
        assertEquals("2", text(accept, R.id.label_value_count_adult));
        assertEquals("1", text(accept, R.id.label_value_count_child));
        assertEquals("90,00 kr.", text(accept, R.id.label_value_price_total));
        payAndConfirm(accept, "4712", MyTicketsListFragment.class);

        TicketInventory inventory = inventory();
        // The inventory lists the newest ticket first: index 0 is the second trip with the via
        // stop, index 1 the first trip.
        assertEquals(2, inventory.singleTripTickets.size());
        assertEquals("Vestervang Kirke", inventory.singleTripTickets.get(0).viaAddress);
        assertEquals("Centrum Station", inventory.singleTripTickets.get(1).startAddress);
        // Only the first trip was marked as a favorite.
        assertEquals(1, api().getFavoriteInventory().execute().body().singleTripTickets.size());
        final View myTickets = main.findViewById(R.id.list_zonetickets);
        // The list fills later, so the wait lasts until both ticket types are shown.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(myTickets, "Group") != null && findText(myTickets, "Adult") != null;
            }
        });
    }

    @Test
    public void aLoggedOutBuyerLogsInOnTheApproveScreenAndGetsTheTicketAndTheClipcard() throws Exception {
        // newCustomer creates the account without logging in, so approving has to ask for the
        // login.
        String phone = newCustomer(PaymentType.Dibs);
        View screen = openBuyTicket().getView();
        screen.findViewById(R.id.tab_address_to).performClick();
        pickAddress(screen, R.id.edit_from_address, "centrum", "Centrum Station");
        pickAddress(screen, R.id.edit_to_address, "engby", "Engby Mark");
        Activity accept = continueToAccept(screen);
        assertEquals("Engby Mark", text(accept, R.id.label_value_to));
        logInToApprove(accept, phone);
        payAndConfirm(accept, "4713", MyTicketsListFragment.class);
        // The address picked on the start screen ends up as the ticket's end address on the
        // server.
        assertEquals("Engby Mark", inventory().singleTripTickets.get(0).endAddress);
        final View myTickets = main.findViewById(R.id.list_zonetickets);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(myTickets, "Adult") != null;
            }
        });

        // Logged out again, so the clipcard purchase also has to pass the login on the approve
        // screen.
        MBApp.getAccountManager(app).logout();
        // A fresh MainActivity after logout, used to open the clipcard item.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuItem(main, R.string.nav_buy_clipcard);
        // Continue is pressed only once the zone-count dropdown has items.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MBDropdown) main.findViewById(R.id.clipcard_zone_count_dropdown)).getItemsCount() > 0;
            }
        });
        main.findViewById(R.id.btn_action_continue).performClick();
        // Built from the intent main recorded, as for the ticket's accept screen.
        accept = Robolectric.buildActivity(BuyClipcardRequestActivity.class, awaitStarted(main, BuyClipcardRequestActivity.class).intent).setup().get();
        logInToApprove(accept, phone);
        payAndConfirm(accept, "4714", MyClipcardsListFragment.class);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list shows the new clipcard with 10 trips left.
                return findText(main.findViewById(R.id.list_clipcards), "10 trips left") != null;
            }
        });
    }

    @Test
    public void theNearestStopFillsTheFromAddressFromTheDevicesLocation() throws Exception {
        logInNewCustomer(PaymentType.Dibs);
        // Permission and an enabled GPS provider with a fresh fix are in place before the screen
        // opens, so the screen can read the location at once.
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
                // The from field is filled later, once the nearest stop has been found.
                return from.getText().length() > 0;
            }
        });
        assertEquals("Centrum Station", from.getText().toString());
        // The stop's zone must come along with its name.
        assertEquals("4301", from.getZone().zone);
    }

    @Test
    public void aPaymentLeftUnpaidEndsWithTheCancelMessageAndNoTicket() throws Exception {
        logInNewCustomer(PaymentType.Dibs);
        BuyTicketStartFragment start = openBuyTicket();
        pickAddress(start.getView(), R.id.edit_from_address, "torv", "Torvet");
        Activity accept = continueToAccept(start.getView());
        // The accept box must be ticked before approve starts the payment.
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult dibsStart = awaitStarted(accept, DibsPaymentActivity.class);
        Activity dibs = Robolectric.buildActivity(DibsPaymentActivity.class, dibsStart.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pay is pressed without acceptPayment, unlike the card change in the settings tests, so
        // the DIBS screen reports a cancellation.
        dibs.findViewById(R.id.dibs_payment_view).findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dibs_payment_was_canceled), text(dibs, R.id.snackbar_text));

        // Going back from DIBS sets the result that is handed to the accept screen next.
        dibs.onBackPressed();
        shadowOf(accept).receiveResult(dibsStart.intent, shadowOf(dibs).getResultCode(), shadowOf(dibs).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.uierror_error_canceled), text(accept, R.id.snackbar_text));
        // The accept screen stays open after the cancel, and no ticket is created.
        assertFalse(accept.isFinishing());
        assertEquals(0, inventory().singleTripTickets.size());
    }

    @Test
    public void aMobilePayCustomerPaysInTheMobilePayApp() throws Exception {
        logInNewCustomer(PaymentType.MobilePay);
        PackageInfo mobilePayApp = new PackageInfo();
        mobilePayApp.packageName = "dk.danskebank.mobilepay";
        // The MobilePay package is registered with the package manager, and approve is then
        // expected to start MobilePay.ACTION_PAY.
        shadowOf(app.getPackageManager()).installPackage(mobilePayApp);
        BuyTicketStartFragment start = openBuyTicket();
        pickAddress(start.getView(), R.id.edit_from_address, "torv", "Torvet");
        final Activity accept = continueToAccept(start.getView());
        assertEquals(app.getString(R.string.payment_method_mobilepay), text(accept, R.id.label_value_payment_method));
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult pay = awaitStarted(accept, MobilePay.ACTION_PAY);
        // The payment is accepted with "mp-1" before the OK result comes back.
        MobilePay.getInstance().acceptPayment("mp-1");
        // An empty intent is enough here; the wait below passes only when the accept screen
        // finishes and a ticket exists.
        shadowOf(accept).receiveResult(pay.intent, Activity.RESULT_OK, new Intent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isFinishing();
            }
        });
        assertEquals(1, inventory().singleTripTickets.size());
    }

    /** Approve asks for the login: a wrong password shows its message, the right one returns to the approve screen. */
    private void logInToApprove(Activity accept, String phone) throws Exception {
        // Ticking accept and pressing approve while logged out starts LoginActivity instead of a
        // payment.
        accept.findViewById(R.id.check_accept).performClick();
        accept.findViewById(R.id.btn_action_approve).performClick();
        ShadowActivity.IntentForResult loginStart = awaitStarted(accept, LoginActivity.class);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginStart.intent).setup().get();
        type(login, R.id.edit_mobile, phone);
        // A wrong password first, so the error message of the failed login is checked before the
        // right one is typed.
        type(login, R.id.edit_password, "forkert");
        login.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.snackbar_text) != null;
            }
        });
        assertEquals(app.getString(R.string.error_server_grant_type), text(login, R.id.snackbar_text));
        type(login, R.id.edit_password, "hemmelig");
        login.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Handing the login result back returns the flow to the approve screen, ready for payment.
        shadowOf(accept).receiveResult(loginStart.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Opens the screen through the side menu's Buy ticket item. */
    private BuyTicketStartFragment openBuyTicket() throws Exception {
        // A new MainActivity on each call, replacing main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuItem(main, R.string.nav_buy_ticket);
        return (BuyTicketStartFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Clicks the same view the given number of times, one after another.
     */
    private static void clickTimes(View button, int times) {
        for (int i = 0; i < times; i++) {
            button.performClick();
        }
    }

    /** Continue makes the basket on the server; the accept screen opens with it. */
    private Activity continueToAccept(View screen) throws Exception {
        View continueButton = screen.findViewById(R.id.btn_action_continue);
        // Asserted first, as a disabled button would ignore the click and awaitStarted would then
        // wait in vain.
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        // Continue has main start the accept screen; it is built from that intent.
        return Robolectric.buildActivity(BuyTicketRequestActivity.class, awaitStarted(main, BuyTicketRequestActivity.class).intent).setup().get();
    }

    /** Pays in the DIBS window; the main screen gets the result and shows the screen after it. */
    private void payAndConfirm(Activity accept, String transaction, Class<?> shown) throws Exception {
        payByDibs(accept, transaction, main);
        // The fragment in main's container shows where the flow ended after payment.
        assertTrue(shown.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    @Test
    public void aDropdownOfWrappedHeightHasAnIconAsHighAsItself() throws Exception {
        // Only measuring is checked, so no login or server is needed.
        MBDropdown dropdown = new MBDropdown(Robolectric.buildActivity(MainActivity.class).setup().get());
        dropdown.setText("Adult");
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // In a scroll view (UNSPECIFIED), then in an ordinary layout (AT_MOST)
        dropdown.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = dropdown.getMeasuredHeight();
        // Index 2 of getCompoundDrawables is the right-hand drawable, whose height must equal the
        // view's measured height.
        assertEquals(height, dropdown.getCompoundDrawables()[2].getBounds().height());
        dropdown.measure(width, View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Measuring again with AT_MOST 1000 must keep the wrapped height instead of growing toward
        // the limit.
        assertEquals(height, dropdown.getMeasuredHeight());
        assertEquals(height, dropdown.getCompoundDrawables()[2].getBounds().height());
    }

    @Test
    public void continueWaitsForTheBasketItAsked() throws Exception {
        logInNewCustomer(PaymentType.Dibs);
        BuyTicketStartFragment start = openBuyTicket();
        pickAddress(start.getView(), R.id.edit_from_address, "torv", "Torvet");
        View continueButton = start.getView().findViewById(R.id.btn_action_continue);
        continueButton.performClick();
        // A second tap cannot order a second basket, not even after another control is used
        start.getView().findViewById(R.id.tab_zones_count).performClick();
        // Disabled by the first tap and still disabled after another control is used.
        assertFalse(continueButton.isEnabled());
        awaitStarted(main, BuyTicketRequestActivity.class);
        // Enabled again once the accept screen has been started.
        assertTrue(continueButton.isEnabled());
    }
}
