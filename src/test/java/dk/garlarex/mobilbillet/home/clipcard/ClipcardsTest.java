/*
 * Drives the clipcard features through MainActivity under Robolectric: buying from the side menu,
 * listing cards in My clipcards, using trips, and keeping choices when a screen is recreated.
 * Purchases go from the zone count dialog to the zone dropdown, then Continue to
 * BuyClipcardRequestActivity, which pays by DIBS. Robolectric only records activities started for
 * a result, so the helpers take the recorded intent with awaitStarted, build that activity
 * themselves and, in useTrips, hand its result back with receiveResult. Each wait polls a Callable
 * through awaitMain with a limit of 20, and inventory() reads what the server now holds for the
 * customer.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.awaitStarted;
import static dk.garlarex.mobilbillet.TestSupport.buyClipcard;
import static dk.garlarex.mobilbillet.TestSupport.chooseFromDropdown;
import static dk.garlarex.mobilbillet.TestSupport.inventory;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMenuItem;
import static dk.garlarex.mobilbillet.TestSupport.payByDibs;
import static dk.garlarex.mobilbillet.TestSupport.pickAddress;
import static dk.garlarex.mobilbillet.TestSupport.pickDate;
import static dk.garlarex.mobilbillet.TestSupport.snackbarText;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.CalcNumberOfZonesDialog;
import dk.garlarex.mobilbillet.views.MBDropdown;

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
import org.robolectric.shadows.ShadowActivity;

/**
 * The clipcard jobs as a user does them, from the side menu, against the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipcardsTest {

    /**
     * Read when the test instance is built, after Robolectric has created this test's application;
     * it supplies the expected strings and the device id controller.
     */
    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The login below happens only once DeviceIdController has a plain id, so the new customer
        // is tied to this device.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DeviceIdController(app).getPlain() != null;
            }
        });
        // Every test starts with a customer of its own that pays by Dibs, so counts such as two
        // listed cards or seven trips left start from nothing.
        logInNewCustomer(PaymentType.Dibs);
    }

    @Test
    public void aClipcardBoughtFromTheMenuIsListedWithItsTrips() throws Exception {
        // setup() takes MainActivity through create, start and resume, so its menu and fragments
        // exist before the helpers use them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // The route from Centrum Station to Engby Mark must give 5 zones, and the returned intent
        // is the basket that Continue started.
        ShadowActivity.IntentForResult basket = continueWithZones(main, "Engby Mark", "5");
        // The accept screen pays by card and confirms.
        BuyClipcardRequestActivity accept = Robolectric.buildActivity(BuyClipcardRequestActivity.class, basket.intent).setup().get();
        // A new clipcard holds 10 trips, as the later "10 trips left" and "7 trips left" checks
        // also assume.
        assertEquals("10", text(accept, R.id.label_value_trips));
        // Pays with card number "4712" and delivers the payment's result to main, which then shows
        // My clipcards.
        payByDibs(accept, "4712", main);

        // My clipcards shows it with its trips and the message of the purchase.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly one card row, because the list may still be empty while the
                // inventory loads.
                return listedTrips(main).size() == 1;
            }
        });
        assertEquals("10 trips left", listedTrips(main).get(0));
        assertEquals(app.getString(R.string.snackbar_purchase_ticket_success), snackbarText(main));
        // The server stores the zone count picked in the dropdown, not a recomputed one.
        assertEquals(5, inventory().multiTripTickets.get(0).numberOfZones);
        // Each test ends the activity's lifecycle so that its views and listeners do not outlive
        // the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void myClipcardsListsEachCardWithItsTripsLeftUnderItsTitle() throws Exception {
        // Both cards are bought through TestSupport before MainActivity is built, so My clipcards
        // loads them on its first fetch.
        buyClipcard(false);
        buyClipcard(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        openMenuItem(main, R.string.nav_profile_my_clipcards);
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedTrips(main).size() == 2;
            }
        });
        // listedTrips skips the header, so index 1 is the second card.
        assertEquals("10 trips left", listedTrips(main).get(1));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_clipcards);
        // Child 0 of the RecyclerView is the header row, which carries the title for valid cards.
        assertEquals(app.getString(R.string.my_clipcards_valid_title), text(list.getChildAt(0), R.id.title));
        assertEquals(app.getString(R.string.nav_profile_my_clipcards), text(main, R.id.toolbar_title));
        controller.pause().stop().destroy();
    }

    @Test
    public void tripsUsedFromAClipcardBecomeTicketsAndAreTakenOffTheCard() throws Exception {
        buyClipcard(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // One trip now, then two from tomorrow: 10 − 1 − 2 leaves the 7 trips checked below.
        useTrips(main, 1, false);
        assertEquals(1, listedTickets(main));
        assertEquals(app.getString(R.string.snackbar_purchase_ticket_success), snackbarText(main));
        useTrips(main, 2, true);
        assertEquals(2, listedTickets(main));
        // Counts issued tickets that start more than 12 hours from now (12 × 3,600,000 ms). Only
        // the ticket from the second use, dated tomorrow, should pass.
        int fromTomorrow = 0;
        for (MultiTripIssuedTicketModel ticket : inventory().multiTripIssuedTickets) {
            fromTomorrow += DateTimeUtils.parse(ticket.validFrom).getTime() > System.currentTimeMillis() + 12 * 3600000L ? 1 : 0;
        }
        assertEquals(1, fromTomorrow);

        // useTrips leaves My tickets on screen, so the card list must be opened again before it
        // can be read.
        openMyClipcards(main);
        assertEquals("7 trips left", listedTrips(main).get(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyFromAddressShowsItsMessageAndUsesNoTrip() throws Exception {
        buyClipcard(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openMyClipcards(main.get());
        // tapClipcard builds the use-trip screen from the intent that the tap started.
        ActivityController<UseTripClipcardActivity> controller = tapClipcard(main.get());
        final UseTripClipcardActivity activity = controller.get();
        // Continue is pressed without a from address being picked.
        activity.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarText(activity) != null;
            }
        });
        // The empty address is reported as an invalid zone number, and the card still has all 10
        // trips.
        assertEquals(app.getString(R.string.error_server_invalid_zone_number), snackbarText(activity));
        assertEquals(10, inventory().multiTripTickets.get(0).tripsLeft);
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void aClipcardInsideOneZoneIsBoughtForTheTwoZonesTheDropdownShows() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Per the test's name, Centrum Station to Torvet stays inside one zone, yet the dropdown
        // must show 2 and the accept screen must keep that 2.
        ShadowActivity.IntentForResult basket = continueWithZones(controller.get(), "Torvet", "2");
        BuyClipcardRequestActivity accept = Robolectric.buildActivity(BuyClipcardRequestActivity.class, basket.intent).setup().get();
        assertEquals("2", ((TextView) accept.findViewById(R.id.label_value_zone_count)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void aZoneCountThatArrivesAfterTheScreenStoppedIsReportedWithoutACancel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // commitNow attaches the target at once, so it is in the fragment manager before the
        // dialog names it as its target.
        final ZoneCountTarget target = new ZoneCountTarget();
        controller.get().getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        CalcNumberOfZonesDialog calc = new CalcNumberOfZonesDialog();
        // The dialog reports to this fragment through CalcNumberOfZonesDialog.Listener, which
        // ZoneCountTarget implements.
        calc.setTargetFragment(target, 1);
        calc.show(controller.get().getSupportFragmentManager(), "calc");
        // Runs the queued show transaction, so getDialog() below returns a laid-out dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final View dialog = calc.getDialog().getWindow().getDecorView();
        pickAddress(dialog, R.id.edit_from_address, "Centrum Station", "Centrum Station");
        pickAddress(dialog, R.id.edit_to_address, "Engby Mark", "Engby Mark");

        // The user leaves the app before the server's answer comes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The count is asked for only after the host has saved its state and stopped. The answer
        // must still reach the listener (5 zones, as in the first test) and must not arrive as a
        // cancel.
        dialog.findViewById(R.id.btn_action_calc).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return target.zones == 5;
            }
        });
        assertFalse(target.canceled);
        // destroy() follows the earlier stop(), which completes the lifecycle that the test broke
        // off.
        controller.destroy();
    }

    /** Stands in for a purchase screen that the zone count dialog reports to. */
    public static class ZoneCountTarget extends Fragment implements CalcNumberOfZonesDialog.Listener {
        /**
         * Set only by onZonesCalculated. Zero until an answer arrives, which is why the wait above
         * compares it with 5.
         */
        int zones;
        boolean canceled;

        @Override
        public void onZonesCalculated(int numZones, List<Zone> onPath) {
            // Only the count is kept; the list of zones on the path is ignored.
            zones = numZones;
        }

        @Override
        public void onCanceled() {
            canceled = true;
        }
    }

    /** Buy clipcard from the menu: the zones from Centrum Station to the stop, as the dropdown shows them, then Continue. */
    private static ShadowActivity.IntentForResult continueWithZones(final MainActivity main, String to, String zones) throws Exception {
        // Opens the buy clipcard screen from the side menu.
        openMenuItem(main, R.string.nav_buy_clipcard);

        // The zone count from two addresses, counted by the server.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the dropdown has items, so the screen has loaded its data before the
                // calculate button is tapped.
                return ((MBDropdown) main.findViewById(R.id.clipcard_zone_count_dropdown)).getItemsCount() > 0;
            }
        });
        main.findViewById(R.id.btn_action_calc_zones).performClick();
        // Runs the dialog's show transaction before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup depends on the exact tag the start screen uses for the dialog. If that tag
        // changes, findFragmentByTag returns null and this line fails.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BuyClipcardStartFragment::CalcNumberOfZonesDialog")).getDialog().getWindow().getDecorView();
        pickAddress(dialog, R.id.edit_from_address, "Centrum Station", "Centrum Station");
        pickAddress(dialog, R.id.edit_to_address, to, to);
        dialog.findViewById(R.id.btn_action_calc).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The summary label turns visible once the server's count has been applied to the
                // dropdown.
                return main.findViewById(R.id.label_zone_count_summary).getVisibility() == View.VISIBLE;
            }
        });
        // Strips every non-digit, so a dropdown text that holds the number alongside words
        // compares as just the number.
        assertEquals(zones, text(main, R.id.clipcard_zone_count_dropdown).replaceAll("\\D", ""));
        // Continue makes the basket.
        main.findViewById(R.id.btn_action_continue).performClick();
        // Continue only records the start of BuyClipcardRequestActivity. awaitStarted returns the
        // recorded intent for the caller to build the activity.
        return awaitStarted(main, BuyClipcardRequestActivity.class);
    }

    /**
     * From My clipcards: taps the card, uses this many trips from Centrum Station, now or from
     * tomorrow, approves and hands the result back, so that My tickets is shown.
     */
    private void useTrips(final MainActivity main, int trips, boolean tomorrow) throws Exception {
        // Each call reopens My clipcards, because the previous call left My tickets on screen.
        openMyClipcards(main);
        ActivityController<UseTripClipcardActivity> controller = tapClipcard(main);
        final UseTripClipcardActivity activity = controller.get();

        chooseFromDropdown(activity.findViewById(R.id.trips_count_dropdown), trips - 1);
        assertEquals(String.valueOf(trips), text(activity, R.id.trips_count_dropdown));

        if (tomorrow) {
            // Tomorrow is today's date plus one calendar day, set through the departure date
            // picker found by its tag.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 1);
            pickDate(activity, R.id.edit_departure_date, "DateOfDepartureDatePicker", day);
        }

        pickAddress(activity.getWindow().getDecorView(), R.id.edit_from_address, "Centrum Station", "Centrum Station");
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Continue is enabled only once the from address is set, so it is not clicked
                // while it would do nothing.
                return activity.findViewById(R.id.btn_action_continue).isEnabled();
            }
        });
        activity.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The trip count label exists only on the confirmation step, so its presence shows
                // that the screen has moved past the form.
                return activity.findViewById(R.id.label_value_trip_count) != null;
            }
        });
        assertEquals(String.valueOf(trips), text(activity, R.id.label_value_trip_count));
        // A trip from Centrum Station must start in the zone the screen calls "Centrum".
        assertEquals("Centrum", text(activity, R.id.label_value_start_zone));

        activity.findViewById(R.id.btn_action_approve).performClick();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Robolectric does not return results by itself. The activity's own intent serves as the
        // request, paired with the result code and data it set.
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().stop().destroy();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until My tickets is on screen and lists at least one ticket, the sign that
                // the result was handled.
                return main.findViewById(R.id.list_zonetickets) != null && listedTickets(main) > 0;
            }
        });
    }

    /**
     * Leaves My clipcards open and waits until at least one card row is shown, which both of
     * tapClipcard's callers need.
     */
    private static void openMyClipcards(final MainActivity main) throws Exception {
        openMenuItem(main, R.string.nav_profile_my_clipcards);
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listedTrips(main).isEmpty();
            }
        });
    }

    /** Taps the first clipcard of My clipcards (after the header) and starts what it opens. */
    private static ActivityController<UseTripClipcardActivity> tapClipcard(MainActivity main) throws Exception {
        ((RecyclerView) main.findViewById(R.id.list_clipcards)).getChildAt(1).performClick();
        // The tap only records the start of UseTripClipcardActivity, so it is built here from the
        // recorded intent.
        Intent intent = awaitStarted(main, UseTripClipcardActivity.class).intent;
        return Robolectric.buildActivity(UseTripClipcardActivity.class, intent).setup();
    }

    /** The ticket rows of My tickets. */
    private static int listedTickets(MainActivity main) {
        // A null list, before My tickets is shown, counts as zero tickets rather than failing.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_zonetickets);
        int tickets = 0;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only rows that have a ticket title count, so any other row is left out.
            tickets += list.getChildAt(i).findViewById(R.id.zoneticket_title) != null ? 1 : 0;
        }
        return tickets;
    }

    /** The rows of My clipcards: the trips left of each. */
    private static List<String> listedTrips(MainActivity main) {
        // Returns an empty list while My clipcards is not on screen, which the waits treat as not
        // ready yet.
        List<String> trips = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_clipcards);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView trip = (TextView) list.getChildAt(i).findViewById(R.id.zoneticket_extra_line2);
            // Rows without the trips line, such as the header, are skipped, so index 0 is the
            // first card.
            if (trip != null) {
                trips.add(trip.getText().toString());
            }
        }
        return trips;
    }

    @Test
    public void theClipcardTypeChosenIsStillShownAfterTheScreenTurns() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openMenuItem(controller.get(), R.string.nav_buy_clipcard);
        // Position 2 of the type dropdown, with its label kept to compare after the recreation.
        chooseFromDropdown(controller.get().findViewById(R.id.clipcard_type_dropdown), 2);
        String senior = text(controller.get(), R.id.clipcard_type_dropdown);
        // recreate() destroys the activity and builds a new one from its saved state, as a screen
        // rotation does. The idle then runs the restored fragment's pending work.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MBDropdown type = (MBDropdown) controller.get().findViewById(R.id.clipcard_type_dropdown);
        // Both the selected position and the shown text must survive the recreation.
        assertEquals(2, type.getSelectedPosition());
        assertEquals(senior, type.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void theUseTripScreenKeepsItsTripCountWhenRecreated() throws Exception {
        buyClipcard(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openMyClipcards(main.get());
        ActivityController<UseTripClipcardActivity> controller = tapClipcard(main.get());
        // Position 2 means 3 trips, by the same one-based offset used in useTrips.
        chooseFromDropdown(controller.get().findViewById(R.id.trips_count_dropdown), 2);
        // As a turn of the phone recreates it
        controller.recreate();
        // The new instance must show the 3 trips chosen before the recreation.
        assertEquals("3", text(controller.get(), R.id.trips_count_dropdown));
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
