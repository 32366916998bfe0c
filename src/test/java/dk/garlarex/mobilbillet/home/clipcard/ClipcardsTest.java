package dk.garlarex.mobilbillet.home.clipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.ticketserver.TicketServer;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Clipcards against the ticket server stand-in: trips used from a clipcard.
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
    public void tripsUsedFromAClipcardBecomeTicketsAndAreTakenOffTheCard() throws Exception {
        MultiTripTicketModel card = ownedClipcard();
        assertEquals(10, card.tripsLeft);

        useTrips(card, 1);
        useTrips(clipcards().get(0), 2);

        assertEquals(7, clipcards().get(0).tripsLeft);
        assertEquals(2, inventory().multiTripIssuedTickets.size());
    }

    @Test
    public void anEmptyFromAddressShowsItsMessageAndUsesNoTrip() throws Exception {
        ActivityController<UseTripClipcardActivity> controller = openUseTrip(ownedClipcard());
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
    }

    /** Taps through both steps of UseTripClipcardActivity: trips, from address, then approve. */
    private void useTrips(MultiTripTicketModel card, int trips) throws Exception {
        ActivityController<UseTripClipcardActivity> controller = openUseTrip(card);
        final UseTripClipcardActivity activity = controller.get();

        MBDropdown tripsCount = (MBDropdown) activity.findViewById(R.id.trips_count_dropdown);
        tripsCount.performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        list.performItemClick(null, trips - 1, trips - 1);
        assertEquals(String.valueOf(trips), tripsCount.getText().toString());

        final LocationCompleteTextView from = (LocationCompleteTextView) activity.findViewById(R.id.edit_from_address);
        from.setText("Centrum Station");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return from.getZone() != null;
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
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
    }

    /** UseTripClipcardActivity as a fragment opens it for the card. */
    private ActivityController<UseTripClipcardActivity> openUseTrip(MultiTripTicketModel card) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        UseTripClipcardActivity.openForResult(fragment, card, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(UseTripClipcardActivity.class, intent).setup();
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
