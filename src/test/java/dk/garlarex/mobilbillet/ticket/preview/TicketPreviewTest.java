/*
 * Buys tickets for a newly logged-in customer on the ticket server and opens their previews. The
 * first test opens each ticket from the My tickets list via its row. It builds the preview from
 * the intent that the click started and checks the ticket's own fields, plus the server's day code
 * as text and background colour. The second test starts a preview for a ticket bought with a large
 * negative offset and expects it to close with RESULT_EXPIRED. fetchInventory gets the inventory
 * straight from the fetcher, outside the UI.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.openMyTickets;
import static dk.garlarex.mobilbillet.TestSupport.row;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.android.controller.ActivityController;

/**
 * Ticket previews of tickets bought on the ticket server stand-in, with its day code.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPreviewTest {

    /**
     * The application as MBApp, for its day-code controller and fetchers.
     */
    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();

    @Test
    public void twoTicketsTappedInMyTicketsShowTheirOwnDataAndTheServersDayCode() throws Exception {
        // A logged-in customer who bought two single tickets with different zones and offsets.
        logInNewCustomer(null).single("4301", "4302", 0).single("4303", "4305", -10);
        // The buy screens fetch the day code once a purchase is confirmed.
        MBApp.getDayCodeController(app).refresh();
        // Opens My tickets in a MainActivity; ticket rows are clicked in its list.
        MainActivity activity = openMyTickets();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_zonetickets);
        // Read once; every preview must show this same day code.
        HexRgbDayCodeModel dayCode = MBApp.getDayCodeController(app).get();
        // Frames only when the clock is moved: otherwise the preview's endless logo animation
        // moves Robolectric's clock frame by frame until the ticket runs out.
        ShadowChoreographer.setPaused(true);

        // Collects each preview's address line; two distinct entries prove each preview showed its
        // own ticket.
        Set<String> shown = new HashSet<>();
        // Walks the inventory the list was built from, so each ticket has a row.
        for (SingleTripTicketModel ticket : app.getFetchersFactory().getTicketInventoryFetcher().getCachedValue().singleTripTickets) {
            // A row is found by the ticket's valid-to time in the list's two-line format, so this
            // depends on the two tickets' times differing.
            row(list, TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo))).performClick();
            // The click starts the preview; its intent is taken from the shadow and built into the
            // activity below.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ActivityController<SingleTicketPreviewActivity> controller = Robolectric.buildActivity(SingleTicketPreviewActivity.class, intent).setup();
            SingleTicketPreviewActivity preview = controller.get();
            // Waits until the app reports verified before the preview's fields are read.
            awaitMain(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.isVerified;
                }
            });
            assertEquals("Control code: " + ticket.controlCode, text(preview, R.id.control_code));
            assertEquals(String.valueOf(ticket.numberOfZones), text(preview, R.id.zone_count));
            assertEquals("Anna", text(preview, R.id.buyer_name));
            shown.add(text(preview, R.id.address_line));
            // The offline text is hidden, so the day code shown came from the server.
            assertEquals(View.GONE, preview.findViewById(R.id.logo_offline_text).getVisibility());
            // The day code's text is shown on the logo's back.
            assertEquals(dayCode.textCode, text(preview, R.id.logo_back));
            // Converts the day code's colour with ColorUtil before comparing it with the
            // drawable's colour.
            assertEquals(ColorUtil.toAndroidColorInt(dayCode.colorCode),
                    ((ColorDrawable) preview.findViewById(R.id.logo_container).getBackground()).getColor());
            // Each preview is taken down before the next one is built.
            controller.pause().stop().destroy();
        }
        assertEquals(2, shown.size());
        // The address line has the form "From: ...\nTo: ...", one line per place.
        assertTrue(shown.contains("From: Centrum\nTo: Nordbyen") && shown.contains("From: Sydhavnen\nTo: Østerstrand"));
    }

    @Test
    public void anExpiredTicketsPreviewClosesAsExpired() throws Exception {
        // One ticket, bought with an offset large enough that the preview treats it as expired.
        logInNewCustomer(null).single("4301", "4302", -180);
        SingleTripTicketModel ticket = fetchInventory().singleTripTickets.get(0);
        // The intent comes from createIntent, not from a list click.
        final ActivityController<SingleTicketPreviewActivity> controller = Robolectric.buildActivity(
                SingleTicketPreviewActivity.class, SingleTicketPreviewActivity.createIntent(ticket)).setup();
        // The preview closes itself; the test waits for that.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });
        // The expiry is reported through RESULT_EXPIRED.
        assertEquals(AbstractTicketPreviewActivity.RESULT_EXPIRED, shadowOf(controller.get()).getResultCode());
    }

    /**
     * Fetches the inventory through the fetcher and waits for the success callback; a fetch error
     * raises an AssertionError with the error's name.
     */
    private TicketInventory fetchInventory() throws Exception {
        final TicketInventory[] inventory = new TicketInventory[1];
        app.getFetchersFactory().getTicketInventoryFetcher().fetch(app, new IFetcher.Listener<TicketInventory>() {
            @Override
            public void onFetchSuccess(TicketInventory value) {
                inventory[0] = value;
            }

            @Override
            public void onFetchError(NetworkingError networkingError) {
                throw new AssertionError(networkingError.name());
            }
        });
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inventory[0] != null;
            }
        });
        return inventory[0];
    }
}
