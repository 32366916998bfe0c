package dk.garlarex.mobilbillet.home.my.tickets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * A logged-in customer who buys tickets through the app's own purchase calls (basket, then
 * confirm), as the buy screens do; and My tickets opened from the app's menu.
 */
public class MyTicketsTestSupport {

    private final MBApp app;

    private MyTicketsTestSupport(MBApp app) {
        this.app = app;
    }

    public static MyTicketsTestSupport buyer(MBApp app) throws Exception {
        String phone = String.valueOf(20000000 + System.nanoTime() % 70000000);
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = phone;
        request.countryCode = "45";
        request.password = "hemmelig";
        assertTrue(NetworkClient.get(app).getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        final AccountManager.Result[] result = new AccountManager.Result[1];
        MBApp.getAccountManager(app).login(phone, "45", request.password, new ResultCallback<AccountManager.Result>() {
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
        return new MyTicketsTestSupport(app);
    }

    /**
     * Buys an adult single ticket from one zone to another, starting minutesFromNow from now, for
     * this device.
     */
    public MyTicketsTestSupport single(String startZone, String endZone, int minutesFromNow) throws Exception {
        return single(startZone, endZone, null, minutesFromNow, null);
    }

    /**
     * Buys an adult single ticket for a number of zones from the centre, starting minutesFromNow
     * from now, for the given device (null: this one).
     */
    public MyTicketsTestSupport single(int zones, int minutesFromNow, String deviceId) throws Exception {
        return single("4301", null, zones, minutesFromNow, deviceId);
    }

    private MyTicketsTestSupport single(String startZone, String endZone, Integer zones, int minutesFromNow, String deviceId) throws Exception {
        SingleTripTicketBasketCreateModel model = new SingleTripTicketBasketCreateModel();
        model.numberOfZones = zones;
        model.numberOfAdults = 1;
        model.numberOfChildren = 0;
        model.numberOfSeniors = 0;
        model.startZone = startZone;
        model.startAddress = "Stop " + startZone;
        model.endZone = endZone;
        model.endAddress = endZone == null ? null : "Stop " + endZone;
        // As the buy screen sends it: the start in the server's time
        model.validFrom = DateTimeUtils.format(TicketHelper.prepareDateForServer(new Date(System.currentTimeMillis() + minutesFromNow * 60000L)));
        model.deviceId = deviceId != null ? deviceId : MBApp.getDeviceIdController(app).getPlain();
        SingleTripTicketBasketModel basket = NetworkClient.get(app).getGarlarexAPI().orderSingleTrip(model).execute().body();
        DibsOrderConfirmModel confirm = new DibsOrderConfirmModel();
        confirm.orderId = basket.orderId;
        confirm.transactionId = 1;
        assertTrue(NetworkClient.get(app).getGarlarexAPI().confirmPurchaseDibs(confirm).execute().isSuccess());
        return this;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app's main screen, opens My tickets from the side menu and waits for the server's tickets. */
    public static MainActivity openMyTickets() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        row((RecyclerView) activity.findViewById(R.id.main_menu), "My tickets").performClick();
        // The drawer's closing slide ends, which hands the item on
        drawer.closeDrawer(GravityCompat.START, false);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_zonetickets);
                return list != null && list.getAdapter() != null;
            }
        });
        return activity;
    }

    /** The row holding a text view with the given text, with every row laid out. */
    public static View row(RecyclerView list, String text) {
        layOutAllRows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static void layOutAllRows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
    }

    public static boolean find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
