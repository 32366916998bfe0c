/*
 * Robolectric tests drive the settings screen as a logged-in customer and check both the form
 * fields and what the shared TicketServer holds for that customer. setUp logs in a new MobilePay
 * customer and keeps its phone. Most tests then call openSettings, which builds a fresh
 * MainActivity and opens the settings fragment, before they type, click and wait. Results that
 * arrive later are checked through awaitMain with a condition, wrapped by awaitConsent,
 * saveAndAwait and awaitProfiles. profile() reads the server's stored JSON for the same phone, so
 * each test can compare the screen with the server.
 */
package dk.garlarex.mobilbillet.home.settings;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.logIn;
import static dk.garlarex.mobilbillet.TestSupport.logInNewCustomer;
import static dk.garlarex.mobilbillet.TestSupport.snackbarText;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static dk.garlarex.mobilbillet.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.navigation.items.SettingsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.WelcomeNavigationItem;
import dk.garlarex.ticketserver.TicketServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.functions.Action1;

/**
 * The settings jobs as a user does them, logged in: menu, Settings, against the ticket server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private MBApp app;
    private TicketServer server;
    /**
     * Set once in setUp; profile() builds the server key from it, and the password test logs in
     * with it again.
     */
    private String phone;
    /**
     * Replaced by each openSettings call and reassigned after a recreation, so lookups always hit
     * the live instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The cast lets the application be passed to MBApp's static accessors and used for string
        // lookups.
        app = (MBApp) RuntimeEnvironment.getApplication();
        server = TicketServer.shared();
        // Anna, born 17 May 1990, anna@example.dk, paying by MobilePay
        phone = logInNewCustomer(PaymentType.MobilePay).phone;
    }

    @Test
    public void theProfileIsLoadedFromTheServer() throws Exception {
        // Changed on the server before the screen opens, so a matching name on screen shows that
        // the form was filled from the server's answer.
        profile().addProperty("name", "Anna Berg");
        openSettings();
        // The name field fills in later, so the test waits for it before reading the other fields
        // at once.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Anna Berg".equals(text(activity, R.id.edit_username));
            }
        });
        assertEquals("17. MAJ 1990", text(activity, R.id.edit_dateofbirth));
        assertEquals(phone, text(activity, R.id.edit_mobilenumber));
        assertEquals("anna@example.dk", text(activity, R.id.edit_email));
    }

    @Test
    public void twoEditsAreSavedAndReadBackFromTheServer() throws Exception {
        openSettings();
        type(activity, R.id.edit_username, "Anna Holm");
        type(activity, R.id.edit_email, "holm@example.dk");
        // Both email fields must match, or the save is refused locally (see
        // twoEmailsThatDifferAreRefused).
        type(activity, R.id.edit_email_repeat, "holm@example.dk");
        saveAndAwait("Anna Holm");
        // The email goes to the server in the same save as the name.
        assertEquals("holm@example.dk", profile().get("email").getAsString());
        assertEquals("holm@example.dk", text(activity, R.id.edit_email));

        // The save button comes back after 3 s, the banner goes after 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Idling 10 s runs past both timers, so the banner is gone and the next saveAndAwait
        // cannot match the first save's leftover message.
        assertEquals(null, snackbarText(activity));
        type(activity, R.id.edit_username, "Anna Holm Berg");
        saveAndAwait("Anna Holm Berg");
        // The second save changes only the name; the email set by the first save must survive it.
        assertEquals("holm@example.dk", profile().get("email").getAsString());
    }

    @Test
    public void twoEmailsThatDifferAreRefused() throws Exception {
        openSettings();
        type(activity, R.id.edit_email, "ny@example.dk");
        type(activity, R.id.edit_email_repeat, "andet@example.dk");
        activity.findViewById(R.id.btn_action_save).performClick();
        // The mismatch is caught on the client, so one idle of the main looper is enough for the
        // banner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.uierror_email_mismatch), snackbarText(activity));
        // Gives any request that did go out time to reach the server before the stored email is
        // checked as unchanged.
        Thread.sleep(300);
        assertEquals("anna@example.dk", profile().get("email").getAsString());
    }

    @Test
    public void switchingToACardTakesItThroughTheCardWindow() throws Exception {
        openSettings();
        ((RadioButton) activity.findViewById(R.id.radio_debitcard)).setChecked(true);
        // With the card option chosen, save starts ChangeCreditCardActivity; Robolectric only
        // records that start, so the test builds the activity from the captured intent.
        activity.findViewById(R.id.btn_action_save).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final ChangeCreditCardActivity cardActivity = Robolectric.buildActivity(ChangeCreditCardActivity.class, intent).setup().get();
        DibsPayment dibs = (DibsPayment) cardActivity.findViewById(R.id.dibs_payment_view);
        // After this the pay click completes with "4711", the value later expected as the
        // profile's payment token.
        dibs.acceptPayment("4711");
        dibs.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cardActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cardActivity).getResultCode());

        // Robolectric does not deliver activity results, so the card window's result is handed to
        // the settings activity here.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(cardActivity).getResultIntent());
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "4711".equals(MBApp.getAccountManager(app).getProfile().getPaymentToken());
            }
        });
        // The server records the provider switch as well as the new token.
        assertEquals("Dibs", profile().get("paymentProvider").getAsString());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_debitcard)).isChecked());
    }

    @Test
    public void aChangedPasswordWorksAtTheNextLogin() throws Exception {
        // Setting the flag first means a successful save in the dialog has to clear it, which is
        // checked once the dialog finishes.
        MBApp.getAccountManager(app).setPasswordChangeNeeded(phone, true);
        openSettings();
        activity.findViewById(R.id.btn_action_change_password).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final ChangePasswordDialogActivity dialog = Robolectric.buildActivity(ChangePasswordDialogActivity.class, intent).setup().get();
        // The test waits until the dialog's save button is enabled before using it.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.findViewById(R.id.btn_action_save).isEnabled();
            }
        });
        // Shorter than the server's requirement: refused before it reaches the server.
        type(dialog, R.id.edit_password, "kort");
        type(dialog, R.id.edit_password_repeat, "kort");
        dialog.findViewById(R.id.btn_action_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is formatted with 6; the dialog must stay open so the second attempt below
        // can reuse it.
        assertEquals(app.getString(R.string.uierror_password_min_length_7_digits, 6), snackbarText(dialog));
        assertFalse(dialog.isFinishing());

        type(dialog, R.id.edit_password, "nyhemmelig");
        type(dialog, R.id.edit_password_repeat, "nyhemmelig");
        dialog.findViewById(R.id.btn_action_save).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.isFinishing();
            }
        });
        assertFalse(MBApp.getAccountManager(app).isPasswordChangeNeeded());

        // Dropping the session makes logIn check the new password with the server.
        MBApp.getAccountManager(app).logoutImmediate();
        assertTrue(logIn(phone, "nyhemmelig").get());
        // The profile loaded by the new login still carries the name set at account creation.
        assertEquals("Anna", MBApp.getAccountManager(app).getProfile().getName());
    }

    @Test
    public void thePushSwitchReachesTheServer() throws Exception {
        // awaitConsent looks for a registration with exactly this token.
        MBApp.getTokenController(app).putToken("push-token-1");
        openSettings();
        final SwitchCompat pushes = (SwitchCompat) activity.findViewById(R.id.pushes_switch);
        // The switch starts on, and the server must receive consent true for the token.
        assertTrue(pushes.isChecked());
        awaitConsent(true);
        // The test waits for the switch to be enabled before clicking it.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushes.isEnabled();
            }
        });
        pushes.performClick();
        // Turning the switch off has to reach the server as consent false.
        awaitConsent(false);

        // Notifications off for the app: the switch stays off and the user is told.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        pushes.performClick();
        // Idle so the dialog fragment's transaction is committed before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushes.isChecked());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NotificationsDisabledDialog"));
    }

    /**
     * Passes once any stored registration has token "push-token-1" and the given consent;
     * registrations for other tokens are skipped.
     */
    private void awaitConsent(final boolean consent) throws Exception {
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JsonObject registration : server.pushRegistrations.values()) {
                    if ("push-token-1".equals(registration.get("registrationId").getAsString())
                            && registration.get("consent").getAsBoolean() == consent) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds a fresh MainActivity, opens settings through the menu item and idles so the fragment
     * transaction commits; the assert fails early if another fragment ends up in the container.
     */
    private void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onMenuItemClicked(new SettingsNavigationItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
    }

    /** Saves, and waits until the server has the name and the screen tells of the save. */
    private void saveAndAwait(final String name) throws Exception {
        activity.findViewById(R.id.btn_action_save).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the server has the name and the success banner is up, so the
                // wait does not end on the server change before the screen has caught up.
                return name.equals(profile().get("name").getAsString())
                        && app.getString(R.string.uisuccess_user_info_data_saved).equals(snackbarText(activity));
            }
        });
        // After the wait, the local profile and the form field must agree with the server.
        assertEquals(name, MBApp.getAccountManager(app).getProfile().getName());
        assertEquals(name, text(activity, R.id.edit_username));
    }

    private JsonObject profile() {
        // Customers are keyed by "45 " followed by the phone; the returned JsonObject is the
        // server's own object, so addProperty on it changes what the server serves.
        return server.customers.get("45 " + phone).profile;
    }

    @Test
    public void editsKeptOverARecreationOutliveTheProfileRefresh() throws Exception {
        // A one-element array, so the anonymous Action1 can increment it.
        final int[] profiles = {0};
        // Counts every profile the storage emits, including the value present at subscription.
        MBApp.getAccountManager(app).getProfileStorage().subscribe(new Action1<CustomerModel>() {
            @Override
            public void call(CustomerModel profile) {
                profiles[0]++;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onMenuItemClicked(new SettingsNavigationItem());
        // Two emissions are the value at subscription plus the refresh after settings opens; the
        // edits are typed only after that refresh.
        awaitProfiles(profiles, 2);
        // The repeated email is missing, so the save is refused and the edits wait in the form
        type(activity, R.id.edit_username, "Anna Holm");
        type(activity, R.id.edit_email, "holm@example.dk");
        activity.findViewById(R.id.btn_action_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal leaves the typed values in the form, unsaved.
        assertEquals(app.getString(R.string.uierror_email_mismatch), snackbarText(activity));

        // A turn of the phone: the screen comes back with the edits and refreshes the profile
        controller.recreate();
        activity = controller.get();
        // A third profile means the refresh after recreation has run; the fields must still show
        // the typed edits, not the refreshed profile.
        awaitProfiles(profiles, 3);
        assertEquals("Anna Holm", text(activity, R.id.edit_username));
        assertEquals("holm@example.dk", text(activity, R.id.edit_email));
    }

    @Test
    public void leavingWhileTheServerChecksTheEmailIsNoCrash() throws Exception {
        openSettings();
        // Without a dot after the @ the server finds it invalid
        type(activity, R.id.edit_email, "holm@example");
        type(activity, R.id.edit_email_repeat, "holm@example");
        activity.findViewById(R.id.btn_action_save).performClick();
        // Navigating away right after the click means the server answers after the settings screen
        // is gone.
        activity.onMenuItemClicked(new WelcomeNavigationItem());
        // The server's answer reaches the main looper well within a second, the screen gone
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The invalid email is never stored.
        assertEquals("anna@example.dk", profile().get("email").getAsString());
    }

    /** Waits until the profile has been put so many times, counting the value at subscription. */
    private static void awaitProfiles(final int[] profiles, final int count) throws Exception {
        // Matches the exact count; if the count passes it between two polls, the condition stays
        // false.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profiles[0] == count;
            }
        });
    }
}
