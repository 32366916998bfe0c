package dk.garlarex.mobilbillet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.CustomerIdModel;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.GarlarexAPI;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The helpers the tests share: waiting on the main looper; customers and their purchases on the
 * ticket server stand-in, made through the app's own calls; and the steps a user takes on the
 * app's screens (side menu, address fields, dropdowns, pickers, the DIBS window).
 */
public class TestSupport {

    /** The phone number of this buyer. */
    public final String phone;

    /**
     * Private: buyers come only from logInNewCustomer, so phone always belongs to a customer who
     * has logged in.
     */
    private TestSupport(String phone) {
        this.phone = phone;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void awaitMain(Callable<Boolean> condition) throws Exception {
        awaitMain(10, condition);
    }

    /** Idles the main looper until the condition holds, for at most this many seconds. */
    public static void awaitMain(int seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is on the wall clock, not looper time. The long keeps seconds × 1000 from
        // overflowing.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Idles once before the first check, so a condition that pending tasks fulfil ends the
        // wait without sleeping. The condition is checked at least once even for 0 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives network threads time to answer. The idle then runs the callbacks
            // they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the activity to start one of the class for a result (skipping others, e.g. the permission prompt). */
    public static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> started) throws Exception {
        return awaitStarted(activity, started.getName());
    }

    /** The same for an activity named by its class or its action. */
    public static ShadowActivity.IntentForResult awaitStarted(Activity activity, final String started) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next;
                // Each poll drains the started intents until one matches. The ones before it are
                // dropped for good, and those after it stay queued.
                while (found[0] == null && (next = shadow.getNextStartedActivityForResult()) != null) {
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

    /** A phone number no customer has yet. */
    public static String newPhoneNumber() {
        // An eight-digit number from 20000000 up. For example, nanoTime 123456789012 gives
        // 46789012 + 20000000 = 66789012.
        return String.valueOf(20000000 + System.nanoTime() % 70000000);
    }

    /**
     * A new customer on the server, as the app's registration leaves one: Anna, born 17 May 1990,
     * anna@example.dk, password "hemmelig", paying by the payment type (null: none; DIBS with the
     * card ticket 4711); gives the phone number.
     */
    public static String newCustomer(PaymentType paymentType) throws Exception {
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = newPhoneNumber();
        request.countryCode = "45";
        request.password = "hemmelig";
        request.email = "anna@example.dk";
        Calendar birthday = Calendar.getInstance();
        // Only the date is set, so the birthday keeps the current time of day. Calendar months
        // start at 0.
        birthday.set(1990, Calendar.MAY, 17);
        request.birthday = birthday.getTime();
        request.paymentProvider = paymentType;
        // A payment token is sent only for DIBS.
        request.paymentToken = paymentType == PaymentType.Dibs ? "4711" : null;
        // Sent without authorization, since nobody is logged in yet.
        assertTrue(NetworkClient.get(app()).getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        return request.phoneNumber;
    }

    /** Logs in through the app's account manager; gives the result. */
    public static AccountManager.Result logIn(String phone, String password) throws Exception {
        final AccountManager.Result[] result = new AccountManager.Result[1];
        // The same country code newCustomer registers.
        MBApp.getAccountManager(app()).login(phone, "45", password, new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result returnItem) {
                result[0] = returnItem;
            }
        });
        // The callback comes later, on the main looper, so the wait idles it until a result is
        // set.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /** A new customer (see newCustomer), logged in: the buyer of the tickets single buys. */
    public static TestSupport logInNewCustomer(PaymentType paymentType) throws Exception {
        TestSupport buyer = new TestSupport(newCustomer(paymentType));
        // The result's get() must be true, or the buyer is not logged in.
        assertTrue(logIn(buyer.phone, "hemmelig").get());
        return buyer;
    }

    /**
     * Buys an adult single ticket from one zone to another, starting minutesFromNow from now, for
     * this device.
     */
    public TestSupport single(String startZone, String endZone, int minutesFromNow) throws Exception {
        return single(startZone, endZone, null, minutesFromNow, null);
    }

    /**
     * Buys an adult single ticket for a number of zones from the centre, starting minutesFromNow
     * from now, for the given device (null: this one).
     */
    public TestSupport single(int zones, int minutesFromNow, String deviceId) throws Exception {
        return single("4301", null, zones, minutesFromNow, deviceId);
    }

    /**
     * The public overloads give either an end zone or a zone count, never both.
     */
    private TestSupport single(String startZone, String endZone, Integer zones, int minutesFromNow, String deviceId) throws Exception {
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
        model.deviceId = deviceId != null ? deviceId : deviceId();
        DibsOrderConfirmModel confirm = new DibsOrderConfirmModel();
        // The order id from the basket is the one confirmed. The transaction id is always 1.
        confirm.orderId = api().orderSingleTrip(model).execute().body().orderId;
        confirm.transactionId = 1;
        assertTrue(api().confirmPurchaseDibs(confirm).execute().isSuccess());
        return this;
    }

    /** An adult clipcard for 3 zones, bought and paid by MobilePay on the server. */
    public static void buyClipcard(boolean toFavourites) throws Exception {
        MultiTripTicketBasketCreateModel order = new MultiTripTicketBasketCreateModel();
        order.passengerType = PassengerTypeModel.Adult;
        order.numberOfZones = 3;
        confirm(api().orderMultiTrip(order).execute().body().orderId, toFavourites);
    }

    /** A 30-day adult season card from Centrum to Østerstrand for this device, with the id, bought and paid by MobilePay on the server. */
    public static void buySeasonCard(int idType, String idData, boolean toFavourites) throws Exception {
        SeasonTicketBasketCreateModel order = new SeasonTicketBasketCreateModel();
        order.seasonTicketTypeId = 1;
        order.numberOfAdults = 1;
        order.startZone = "4301";
        order.startAddress = "Centrum Station";
        order.endZone = "4305";
        order.endAddress = "Østerstrand";
        order.validFrom = TicketHelper.prepareDateForServer(new Date());
        // 29 days after today, counting both ends, spans 30 days. 29 × 86400000 = 2,505,600,000
        // ms, which is past the int range, hence the long.
        order.validTo = TicketHelper.prepareDateForServer(new Date(System.currentTimeMillis() + 29 * 86400000L));
        order.deviceId = deviceId();
        order.customerIdentification = new CustomerIdModel();
        order.customerIdentification.idTypeId = idType;
        order.customerIdentification.idData = idData;
        confirm(api().orderSeasonTicket(order).execute().body().orderId, toFavourites);
    }

    /** Confirms the order as paid by MobilePay, added to the favourites or not. */
    public static void confirm(String orderId, boolean toFavourites) throws Exception {
        OrderConfirmModel confirm = new OrderConfirmModel();
        confirm.orderId = orderId;
        confirm.addToFavorites = toFavourites;
        assertTrue(api().confirmPurchaseMobilePay(confirm).execute().isSuccess());
    }

    /** The logged-in customer's tickets for this device, from the server. */
    public static TicketInventory inventory() throws Exception {
        return api().getTicketsInventory(deviceId()).execute().body();
    }

    /** The app's own calls to the ticket server, as the logged-in customer. */
    public static GarlarexAPI api() {
        return NetworkClient.get(app()).getGarlarexAPI();
    }

    /** This device's id, as the app keeps it. */
    public static String deviceId() {
        return MBApp.getDeviceIdController(app()).getPlain();
    }

    private static MBApp app() {
        return (MBApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Taps the side menu's row with this title. The drawer opens and closes at once, since its
     * slides do not end here; closing hands the item on.
     */
    public static void openMenuItem(MainActivity main, int title) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Without animation, so the drawer is open as soon as the looper is idled.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // row lays out every row first, so items below the fold are found too.
        row((RecyclerView) main.findViewById(R.id.main_menu), main.getString(title)).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's main screen, opens My tickets from the side menu and waits for the server's tickets. */
    public static MainActivity openMyTickets() throws Exception {
        // Built without the launcher intent.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuItem(activity, R.string.nav_profile_my_tickets_no_season);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_zonetickets);
                // The list exists only once the fragment's view does, and the adapter is set once
                // the tickets are in.
                return list != null && list.getAdapter() != null;
            }
        });
        return activity;
    }

    /**
     * Approve on the accept screen (its terms accepted) opens the DIBS window, which must be the
     * next activity it starts; the window pays the transaction, its result goes back to the accept
     * screen and, once that has finished, the accept screen's result to the activity that started
     * it (if given).
     */
    public static void payByDibs(final Activity accept, String transaction, Activity starter) throws Exception {
        ((CheckBox) accept.findViewById(R.id.check_accept)).setChecked(true);
        // The checkbox is ticked first, since approval follows accepting the terms.
        accept.findViewById(R.id.btn_action_approve).performClick();
        final ShadowActivity.IntentForResult[] payment = new ShadowActivity.IntentForResult[1];
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Takes whatever activity is started next, with no skipping as in awaitStarted.
                // The class check below then fails if it is not the DIBS window.
                payment[0] = shadowOf(accept).getNextStartedActivityForResult();
                return payment[0] != null;
            }
        });
        assertEquals(DibsPaymentActivity.class.getName(), payment[0].intent.getComponent().getClassName());
        // Built from the very intent the accept screen started, so it gets its extras.
        final Activity dibs = Robolectric.buildActivity(DibsPaymentActivity.class, payment[0].intent).setup().get();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dibs.findViewById(R.id.dibs_payment_view) != null;
            }
        });
        DibsPayment window = (DibsPayment) dibs.findViewById(R.id.dibs_payment_view);
        window.acceptPayment(transaction);
        window.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dibs.isFinishing());
        // Robolectric does not pass results between activities, so the DIBS result is handed back
        // by hand under the intent that started it.
        shadowOf(accept).receiveResult(payment[0].intent, shadowOf(dibs).getResultCode(), shadowOf(dibs).getResultIntent());
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isFinishing();
            }
        });
        if (starter != null) {
            // receiveResult looks up the request code by the started intent. The accept screen
            // must therefore have been built from the intent the starter started.
            shadowOf(starter).receiveResult(accept.getIntent(), shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types part of an address, waits for the server's suggestions and picks the first, which must be this one. */
    public static void pickAddress(View screen, int fieldId, String typed, final String pick) throws Exception {
        final LocationCompleteTextView field = (LocationCompleteTextView) screen.findViewById(fieldId);
        field.setText(typed);
        // Suggestions are asked for after a second without typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first suggestion must equal pick, or the wait times out.
                return field.getAdapter().getCount() > 0 && pick.equals(field.getAdapter().getItem(0));
            }
        });
        field.setText(pick);
        // Setting the picked text must give the field a zone.
        assertNotNull(field.getZone());
    }

    /** Opens the dropdown's list and taps the item at the position. */
    public static void chooseFromDropdown(View dropdown, int position) {
        dropdown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dropdown's list opens in a popup window, taken as the latest one the application
        // showed.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A row view is built for the position and passed with the position as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, which opens its picker dialog (a fragment with the tag); gives the dialog. */
    public static Dialog openPicker(FragmentActivity activity, int field, String tag) {
        long now = SystemClock.uptimeMillis();
        // The field is touched, not clicked: a single ACTION_UP at (0, 0), timed now.
        activity.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong tag gives no fragment and fails here with a NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Picks the day in the field's date picker. */
    public static void pickDate(FragmentActivity activity, int field, String tag, Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) openPicker(activity, field, tag);
        // Calendar's month starts at 0, as the date picker expects.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the time in the field's time picker. */
    public static void pickTime(FragmentActivity activity, int field, String tag, int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) openPicker(activity, field, tag);
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row holding a text view with the given text, with every row laid out. */
    public static View row(RecyclerView list, String text) {
        layOutAllRows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lays the list out tall enough for all its rows. */
    public static void layOutAllRows(RecyclerView list) {
        // An exact 1080 × 10000 px box gives every row room to be created, since a RecyclerView
        // makes children only for the space it has.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
    }

    /** The view showing exactly this text within the tree, or null. */
    public static View findText(View view, String text) {
        // The whole text must match, and the first match in depth-first order is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the text view with the id within the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the text view with the id on the activity's screen. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the activity's snackbar, or null when none shows. */
    public static String snackbarText(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        // There is no snackbar text view in the tree when none shows.
        return text == null ? null : text.getText().toString();
    }

    /** Types the text into the field. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
