package dk.garlarex.mobilbillet.ticket.preview;

import static dk.garlarex.mobilbillet.home.my.tickets.MyTicketsTestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsTestSupport;
import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.ColorUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Ticket previews of tickets bought on the ticket server stand-in, with its day code.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPreviewTest {

    private final MBApp app = (MBApp) RuntimeEnvironment.getApplication();

    @Test
    public void twoTicketsShowTheirOwnDataAndTheServersDayCode() throws Exception {
        MyTicketsTestSupport.buyer(app).single("4301", "4302", 0, null).single("4303", "4305", 0, null);
        // The buy screens fetch the day code once a purchase is confirmed.
        MBApp.getDayCodeController(app).refresh();
        List<SingleTripTicketModel> tickets = fetchInventory().singleTripTickets;
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MBApp.getDayCodeController(app).get() != null;
            }
        });
        HexRgbDayCodeModel dayCode = MBApp.getDayCodeController(app).get();
        assertEquals(2, tickets.size());

        Set<String> shown = new HashSet<>();
        for (SingleTripTicketModel ticket : tickets) {
            ActivityController<SingleTicketPreviewActivity> controller = Robolectric.buildActivity(
                    SingleTicketPreviewActivity.class, SingleTicketPreviewActivity.createIntent(ticket)).setup();
            SingleTicketPreviewActivity preview = controller.get();
            awaitMain(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.isVerified;
                }
            });
            assertEquals("Control code: " + ticket.controlCode, text(preview, R.id.control_code));
            shown.add(text(preview, R.id.address_line));
            assertEquals(String.valueOf(ticket.numberOfZones), text(preview, R.id.zone_count));
            assertEquals("Anna", text(preview, R.id.buyer_name));
            assertEquals(View.GONE, preview.findViewById(R.id.logo_offline_text).getVisibility());
            assertEquals(dayCode.textCode, text(preview, R.id.logo_back));
            assertEquals(ColorUtil.toAndroidColorInt(dayCode.colorCode),
                    ((ColorDrawable) preview.findViewById(R.id.logo_container).getBackground()).getColor());
            controller.pause().stop().destroy();
        }
        assertEquals(2, shown.size());
        assertTrue(shown.contains("From: Centrum\nTo: Nordbyen") && shown.contains("From: Sydhavnen\nTo: Østerstrand"));
    }

    @Test
    public void anExpiredTicketsPreviewClosesAsExpired() throws Exception {
        MyTicketsTestSupport.buyer(app).single("4301", "4302", -180, null);
        SingleTripTicketModel ticket = fetchInventory().singleTripTickets.get(0);
        final ActivityController<SingleTicketPreviewActivity> controller = Robolectric.buildActivity(
                SingleTicketPreviewActivity.class, SingleTicketPreviewActivity.createIntent(ticket)).setup();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });
        assertEquals(AbstractTicketPreviewActivity.RESULT_EXPIRED, shadowOf(controller.get()).getResultCode());
    }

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

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
