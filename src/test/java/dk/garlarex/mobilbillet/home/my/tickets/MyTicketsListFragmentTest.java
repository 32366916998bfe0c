/*
 * Tests of My tickets: how the list orders valid and expired tickets, what tapping a row does, and
 * a pull reload that finishes while the main screen is stopped. Tickets are bought through the
 * chained single calls of TestSupport; each has its own zone count, and the tests use it to tell
 * the rows apart. Rows are read straight from the RecyclerView's children after laying all of them
 * out. A header row has no zone count view, which is how the helpers tell it from a ticket row.
 */
package dk.garlarex.mobilbillet.home.my.tickets;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.findText;
import static dk.garlarex.mobilbillet.TestSupport.layOutAllRows;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMyTickets;
import static dk.garlarex.mobilbillet.TestSupport.row;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.TestSupport;
import dk.garlarex.mobilbillet.ticket.preview.SingleTicketPreviewActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * My tickets, opened from the menu, with tickets bought on the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTicketsListFragmentTest {

    @Test
    public void showsTheValidTicketsFirstToExpireFirstThenTheLastExpired() throws Exception {
        // Zones tell the tickets apart; single tickets are valid 60 (2 zones) to 135 minutes (7 zones)
        logInNewCustomer(null).single(2, 0, null).single(7, -400, null).single(5, 120, null)
                .single(3, 0, null).single(6, -200, null).single(4, 0, null);
        // openMyTickets returns the MainActivity with the list already shown.
        RecyclerView list = (RecyclerView) openMyTickets().findViewById(R.id.list_zonetickets);

        // Without laying out all rows, getChildCount would cover only rows that fit on screen.
        layOutAllRows(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView zones = (TextView) row.findViewById(R.id.zoneticket_zonescount);
            // A header row has no zone count view, so its title is taken; a ticket row gives its
            // zone count and first extra line.
            rows.add(zones != null ? zones.getText() + " " + text(row, R.id.zoneticket_extra_line1) : text(row, R.id.title));
        }
        // The three started-now tickets sort by when they end, 2 zones (60 minutes) first, then 3
        // and 4. The 5-zone ticket, started later, follows as not yet valid. Among the expired, 6
        // (shifted -200) ended more recently than 7 (-400), so it comes first.
        assertEquals("[Valid tickets, 2 Valid until, 3 Valid until, 4 Valid until, 5 Valid from,"
                + " Expired tickets, 6 Expired on, 7 Expired on]", rows.toString());
    }

    @Test
    public void onlyAnActiveTicketOfThisPhoneOpens() throws Exception {
        logInNewCustomer(null).single(2, 0, null).single(3, 0, "another-phone")
                .single(4, 60, null).single(5, -300, null);
        final MainActivity activity = openMyTickets();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_zonetickets);

        // row finds the ticket row by its zone count; the 3-zone ticket was bought for another
        // device.
        View locked = row(list, "3");
        assertEquals("Locked to another phone", text(locked, R.id.action_item_line1) + " " + text(locked, R.id.action_item_line2));
        locked.performClick();
        // The tap shows a message instead of the ticket, so the decor view is polled until its
        // text appears.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(activity.getWindow().getDecorView(), "This ticket is locked to another phone and can only be shown there.") != null;
            }
        });
        View inactive = row(list, "4");
        assertEquals("Not active yet", text(inactive, R.id.btn_inactive_ticket));
        // Neither an inactive nor an expired ticket opens anything, and the locked tap started
        // nothing either, so the queue of started activities is still empty.
        inactive.performClick();
        row(list, "5").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only the active ticket of this device opens its preview.
        row(list, "2").performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleTicketPreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void aPullThatEndsWhileTheWelcomeScreenIsAwayIsShownOnReturn() throws Exception {
        TestSupport buyer = logInNewCustomer(null).single(3, 0, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The welcome screen's own ticket list, reached through the activity just built.
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.list_root);
        // Waits for the first load to show exactly the 3-zone ticket.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zonesShown(list).equals(Collections.singletonList("3"));
            }
        });
        // A ticket that ends sooner is bought elsewhere; a pull, then the app is left at once
        buyer.single(2, 0, null);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) controller.get().findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set by hand as the gesture would, so the later check for isRefreshing being false shows
        // that the reload really ended.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The app is left right after the pull, so the reload finishes while the screen is
        // stopped.
        controller.pause().stop();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // On return the new 2-zone ticket, which ends sooner, is shown before the 3-zone one.
        controller.start().resume();
        assertEquals(Arrays.asList("2", "3"), zonesShown(list));
        controller.pause().stop().destroy();
    }

    /** The zone counts of the ticket rows, all rows laid out. */
    private static List<String> zonesShown(RecyclerView list) {
        List<String> zones = new ArrayList<>();
        // With no adapter yet the result stays empty, which the polling callers treat as not
        // loaded.
        if (list.getAdapter() != null) {
            layOutAllRows(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView count = (TextView) list.getChildAt(i).findViewById(R.id.zoneticket_zonescount);
                if (count != null) {
                    zones.add(count.getText().toString());
                }
            }
        }
        return zones;
    }
}
