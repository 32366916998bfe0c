package dk.garlarex.mobilbillet.home.my.tickets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * A logged-in customer who buys tickets through the app's own purchase calls (basket, then
 * confirm), as the buy screens do.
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
     * the given device (null: this one).
     */
    public MyTicketsTestSupport single(String startZone, String endZone, int minutesFromNow, String deviceId) throws Exception {
        SingleTripTicketBasketCreateModel model = new SingleTripTicketBasketCreateModel();
        model.numberOfAdults = 1;
        model.numberOfChildren = 0;
        model.numberOfSeniors = 0;
        model.startZone = startZone;
        model.startAddress = "Stop " + startZone;
        model.endZone = endZone;
        model.endAddress = "Stop " + endZone;
        model.validFrom = DateTimeUtils.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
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
}
