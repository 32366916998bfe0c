/*
 * Runs the application that Robolectric builds from the manifest against TicketServer.shared().
 * The tests read the server's recorded device ids, customers and push registrations, and switch
 * its availability. Most tests start asynchronous work such as a fetch, a login, a token send or a
 * push delivery. They then wait with awaitMain until a condition holds, or idle the main looper so
 * posted work runs, before asserting. The last tests check helpers on their own: dates on two
 * threads, storage delivery, drawable tinting and file logging.
 */
package dk.garlarex.mobilbillet;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.logIn;
import static dk.garlarex.mobilbillet.TestSupport.newCustomer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.google.gson.JsonObject;

import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.home.settings.ChangePasswordDialogActivity;
import dk.garlarex.mobilbillet.home.via.ViaAddressInfoActivity;
import dk.garlarex.mobilbillet.messaging.DefaultFirebaseMessagingService;
import dk.garlarex.mobilbillet.messaging.MessagingTokenController;
import dk.garlarex.mobilbillet.messaging.PushMessage;
import dk.garlarex.mobilbillet.messaging.PushMessageListener;
import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.remote.DayCodeController;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.TextPageController;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.rating.DefaultRatingController;
import dk.garlarex.mobilbillet.utils.rxmini.android.SingleObjectStorage;
import dk.garlarex.ticketserver.TicketServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.Subscription;
import rx.functions.Action1;

/**
 * MBApp as Robolectric starts it from the manifest, against the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MBAppTest {

    private MBApp app;
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        app = (MBApp) RuntimeEnvironment.getApplication();
        // One server object is shared by every test, so state left on it carries over.
        server = TicketServer.shared();
    }

    @Test
    public void startFetchesAndKeepsTextPagesSeasonInfoProductsAndTheDeviceId() throws Exception {
        final TextPageController textPages = TextPageController.get(app);
        // Waits until every startup fetch has filled its store: the welcome text page, both season
        // lists and the fixed-price products.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textPages.getTextPageWithoutFallback(TextPageName.WelcomeToTheApp) != null
                        && app.getSeasonOrderInfoList() != null && app.getSeasonIdTypesModelList() != null
                        && app.getFetchersFactory().getFixedPriceProductFetcher().containsData();
            }
        });
        TextPage welcome = textPages.getTextPageWithoutFallback(TextPageName.WelcomeToTheApp);
        assertEquals("Velkommen", welcome.title);
        assertEquals("Periodekort", app.getSeasonOrderInfoList().get(0).name);
        assertEquals("StudentCard", app.getSeasonIdTypesModelList().get(1).name);
        assertEquals(2, app.getFetchersFactory().getFixedPriceProductFetcher().getCachedValue().length);
        assertTrue(app.needToBlinkEventMenu());

        String deviceId = MBApp.getDeviceIdController(app).getPlain();
        assertTrue(server.deviceIds.contains(deviceId));
        // The count is taken before a second controller and an unauthorized request. An unchanged
        // count afterwards shows the stored id is reused and no new one is issued.
        int issued = server.deviceIds.size();
        assertEquals(deviceId, new DeviceIdController(app).getPlain());
        assertTrue(NetworkClient.get(app).getUnAuthorizedAPI().getPaswordRequirements().execute().isSuccess());
        assertEquals(issued, server.deviceIds.size());
    }

    @Test
    public void loginKeepsTheUserAndTheNextStartRefreshesTheProfile() throws Exception {
        String phone = newCustomer(null);
        // logIn(...).get() throws for a wrong password, so reaching the next line fails the test.
        try {
            logIn(phone, "forkert").get();
            throw new AssertionError("a wrong password logs in");
        } catch (AccountManager.GeneralException e) {
            assertEquals("invalid_grant", e.networkingError.name());
        }
        assertFalse(MBApp.getAccountManager(app).isLoggedIn());

        assertTrue(logIn(phone, "hemmelig").get());
        assertTrue(MBApp.getAccountManager(app).isLoggedIn());
        assertEquals("Anna", MBApp.getAccountManager(app).getProfile().getName());
        // The rating prompt is due some days after the first login.
        assertTrue(app.getSharedPreferences().getLong(DefaultRatingController.KEY_SHOW_RATING_TIME, 0) > System.currentTimeMillis());

        // Changes the profile the server holds for this customer, looked up under the server's key
        // for the number. Only a refresh on the next start can bring in the new name.
        server.customers.get("45 " + phone).profile.addProperty("name", "Anna Berg");
        // Calling onCreate again serves as a new app start within the same process.
        app.onCreate();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Anna Berg".equals(MBApp.getAccountManager(app).getProfile().getName());
            }
        });
    }

    @Test
    public void startSendsAStaleTokenAgainWithThisDevice() throws Exception {
        // A stored token with a sent time one millisecond after the epoch counts as stale, so the
        // start must register it again.
        app.getSharedPreferences().edit()
                .putString(MessagingTokenController.KEY_PUSH_TOKEN, "token-1")
                .putLong(MessagingTokenController.KEY_PUSH_TOKEN_SENT_TIME, 1L)
                .commit();
        app.onCreate();
        final String deviceId = MBApp.getDeviceIdController(app).getPlain();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the controller considers the token valid again, then checks what the
                // server recorded for this device id.
                return MBApp.getTokenController(app).isTokenValid();
            }
        });
        JsonObject registration = server.pushRegistrations.get(deviceId);
        assertEquals("token-1", registration.get("registrationId").getAsString());
    }

    @Test
    public void aPushMessageReachesTheListener() throws Exception {
        final PushMessage[] shown = new PushMessage[1];
        app.registerPushMessageListener(new PushMessageListener() {
            @Override
            public void showMessage(PushMessage message) {
                shown[0] = message;
            }
        });
        // Builds the messaging event the service receives, with the title and the message under
        // the service's own keys.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra(DefaultFirebaseMessagingService.KEY_TITLE, "Driftsinfo")
                .putExtra(DefaultFirebaseMessagingService.KEY_MESSAGE, "Bus 5 er forsinket.");
        Robolectric.buildService(DefaultFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Runs anything the service posted to the main looper before the listener's result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown[0]);
        assertEquals("Driftsinfo", shown[0].getTitle());
        assertEquals("Bus 5 er forsinket.", shown[0].getMessage());
    }

    @Test
    public void aClosedServiceShowsItsMessageInTheActivityInFront() throws Exception {
        ActivityController<ViaAddressInfoActivity> controller = Robolectric.buildActivity(ViaAddressInfoActivity.class).setup();
        final ViaAddressInfoActivity activity = controller.get();
        // With the server closed, a request should bring up the availability dialog in the
        // activity in front. The flag is reset in finally, so later tests meet an open server.
        server.available = false;
        try {
            NetworkClient.get(app).getUnAuthorizedAPI().getPaswordRequirements().execute();
            awaitMain(20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.getSupportFragmentManager().findFragmentByTag("AvailabilityStatusDialogTag") != null;
                }
            });
        } finally {
            server.available = true;
        }
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AvailabilityStatusDialogTag");
        TextView message = (TextView) dialog.getDialog().findViewById(android.R.id.message);
        assertEquals("Billetsalget er midlertidigt lukket.", message.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void aLoginAfterAForgottenPasswordAsksForANewOne() throws Exception {
        String phone = newCustomer(null);
        // Marks the number as needing a new password before logging in, as after a forgotten
        // password.
        MBApp.getAccountManager(app).setPasswordChangeNeeded(phone, true);
        assertTrue(logIn(phone, "hemmelig").get());
        ActivityController<ViaAddressInfoActivity> controller = Robolectric.buildActivity(ViaAddressInfoActivity.class).setup();
        // The returned subscription is dropped at once; the start of the change-password activity
        // has already been recorded by then.
        AccountManager.callPasswordChangeDialog(controller.get()).unsubscribe();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChangePasswordDialogActivity.class.getName(), next.getComponent().getClassName());
        // The change must be flagged as forced through the extra.forced value.
        assertTrue(next.getBooleanExtra("extra.forced", false));
        controller.pause().stop().destroy();
    }

    @Test
    public void theDayCodeIsFetchedOnlyWhileAValidTicketIsKept() throws Exception {
        DayCodeController dayCodes = MBApp.getDayCodeController(app);
        TicketInventory inventory = new TicketInventory();
        SingleTripTicketModel ticket = new SingleTripTicketModel();
        // A ticket that expired long ago, so no day code should be fetched.
        ticket.validTo = "2001-01-01T10:00:00";
        inventory.singleTripTickets = Collections.singletonList(ticket);
        keepInventory(inventory);
        dayCodes.refreshIfActive();
        // There is no condition to wait for when nothing should happen. The test sleeps and idles
        // the main looper so any started fetch would finish before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dayCodes.get());

        // Valid for one more hour (3600000 ms), which makes the ticket active.
        ticket.validTo = DateTimeUtils.format(new Date(System.currentTimeMillis() + 3600000));
        keepInventory(inventory);
        final HexRgbDayCodeModel[] heard = new HexRgbDayCodeModel[1];
        dayCodes.subscribe(new Action1<HexRgbDayCodeModel>() {
            @Override
            public void call(HexRgbDayCodeModel dayCode) {
                heard[0] = dayCode;
            }
        });
        dayCodes.refreshIfActive();
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard[0] != null;
            }
        });
        // The day code heard has a two-character text code, and the value kept by the controller
        // matches what the subscriber heard.
        assertEquals(2, heard[0].textCode.length());
        assertEquals(heard[0].colorCode, dayCodes.get().colorCode);
    }

    @Test
    public void datesParsedAndFormattedOnTwoThreadsAtOnceStayRight() throws Exception {
        final Date noonUtc = DateTimeUtils.parse("2024-01-15T12:00:00");
        // There is one failure counter per thread, so the threads never write the same slot. join
        // makes the counts visible to the assert.
        final int[] wrong = new int[2];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int thread = t;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 100000; i++) {
                        try {
                            // Thread 0 only formats and thread 1 only parses, 100000 times each. A
                            // wrong result or an exception counts as a failure, so interference
                            // between the two calls shows as a nonzero total. Both checks pair the
                            // instant parsed from 12:00 with the text 13:00, so they also depend
                            // on how DateTimeUtils handles time zones.
                            boolean right = thread == 0 ? "2024-01-15T13:00:00".equals(DateTimeUtils.format(noonUtc))
                                    : noonUtc.equals(DateTimeUtils.parseDateFromServer("2024-01-15T13:00:00"));
                            wrong[thread] += right ? 0 : 1;
                        } catch (RuntimeException e) {
                            wrong[thread]++;
                        }
                    }
                }
            });
            threads[t].start();
        }
        threads[0].join();
        threads[1].join();
        assertEquals(0, wrong[0] + wrong[1]);
    }

    @Test
    public void aStorageSubscriberThatLeftBeforeTheDeliveryHearsNothing() throws Exception {
        // The storage starts out holding the default value first under key.test.
        SingleObjectStorage<String> storage = new SingleObjectStorage<>(app, "key.test", String.class, "first");
        final List<String> heard = new ArrayList<>();
        Subscription subscription = storage.subscribe(new Action1<String>() {
            @Override
            public void call(String value) {
                heard.add(value);
            }
        });
        // Unsubscribing comes before the main looper runs. The value delivered on subscribing is
        // heard, and the second value must be dropped.
        storage.put("second");
        subscription.unsubscribe();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("first"), heard);
    }

    @Test
    public void aMutatedTintLeavesOtherDrawablesOfTheResourceUntinted() {
        Drawable tinted = ContextCompat.getDrawable(app, R.drawable.ic_backbutton);
        // The true argument asks for a mutated drawable, so the tint must stay on this instance; a
        // fresh drawable of the same resource must have no filter.
        ColorUtil.tintDrawable(tinted, Color.RED, true);
        assertNotNull(tinted.getColorFilter());
        assertNull(ContextCompat.getDrawable(app, R.drawable.ic_backbutton).getColorFilter());
    }

    @Test
    public void anExceptionWithoutAMessageIsLoggedToAFile() {
        // Writing the log file needs this permission in the test environment.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An exception with a null message must still produce a file.
        AppLog.logToFile(new NullPointerException());
        String[] logs = new File(Environment.getExternalStorageDirectory(), "GarlarexLogs").list();
        // Expects exactly one file, so the log folder must start out empty.
        assertEquals(1, logs.length);
    }

    /** The ticket inventory as the fetcher keeps it after a fetch. */
    private void keepInventory(TicketInventory inventory) {
        // The preferences file and the entry are both named key.ticket_inventory. commit writes at
        // once, so the controller reads the new inventory on its next refresh.
        app.getSharedPreferences("key.ticket_inventory", 0).edit()
                .putString("key.ticket_inventory", ModelsUtils.serialize(inventory)).commit();
    }
}
