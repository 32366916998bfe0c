/*
 * Drives the login, registration, forgot-password and logout screens under Robolectric as a user
 * would: it types into views, clicks buttons, then calls awaitMain with a condition until the
 * screen reaches the expected state. Each test then checks three things: what the screen shows,
 * what the shared TicketServer recorded (its customers' profiles and sent messages), and the login
 * state held by the app's account manager. The helpers fillStepOne, acceptTheTerms and awaitForm
 * share the registration steps, and menuItem reads the side menu. Tests that need an existing
 * customer get one from newCustomer, whose password "hemmelig" they then log in with.
 */
package dk.garlarex.mobilbillet.login;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.chooseFromDropdown;
import static dk.garlarex.mobilbillet.TestSupport.findText;
import static dk.garlarex.mobilbillet.TestSupport.layOutAllRows;
import static dk.garlarex.mobilbillet.TestSupport.newCustomer;
import static dk.garlarex.mobilbillet.TestSupport.newPhoneNumber;
import static dk.garlarex.mobilbillet.TestSupport.openMenuItem;
import static dk.garlarex.mobilbillet.TestSupport.pickDate;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static dk.garlarex.mobilbillet.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonObject;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.navigation.LogoutDialog;
import dk.garlarex.mobilbillet.utils.country.code.CountryCode;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodesProvider;
import dk.garlarex.mobilbillet.views.MBCountryCodeDropdown;
import dk.garlarex.ticketserver.TicketServer;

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
 * The login jobs as a user does them: typing into the screens of login/ against the ticket server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The Robolectric application cast to MBApp; tests reach the account manager through it.
     */
    private MBApp app;
    /**
     * The server handed out by TicketServer.shared(); tests read its customers map and
     * sentMessages to see what the app actually sent.
     */
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        // Re-read before each test so every test works on the application of its own run.
        app = (MBApp) RuntimeEnvironment.getApplication();
        server = TicketServer.shared();
    }

    @Test
    public void createAnAccountWithACardCreatesTheCustomerAndLogsIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        final LoginRegistrationActivity activity = Robolectric.buildActivity(LoginRegistrationActivity.class).setup().get();
        // The form is wired up once the password requirements have arrived.
        final EditText birthday = (EditText) activity.findViewById(R.id.edit_dateofbirth);
        // Typing before the birthday has text could reach a form that is not yet wired up.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return birthday.getText().length() > 0;
            }
        });
        // The returned number is needed later to find the new customer on the server.
        String phone = fillStepOne(activity);
        // Shows that the date chosen in the picker was written back into the field, in the
        // screen's upper-case date format.
        assertEquals("17. MAJ 1990", birthday.getText().toString());
        // Leaves step one; the payment step appears asynchronously, hence the wait that follows.
        activity.findViewById(R.id.btn_action_continue).performClick();

        // Step two: the card window of the DIBS stand-in; the test lets the card be accepted.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The payment view is added only after the continue click has been handled, so it
                // is looked up by id until present.
                return activity.findViewById(R.id.dibs_payment_view) != null;
            }
        });
        DibsPayment dibs = (DibsPayment) activity.findViewById(R.id.dibs_payment_view);
        // Makes the payment succeed with token "4711"; the same value must turn up below as the
        // profile's paymentToken.
        dibs.acceptPayment("4711");
        // The pay button is found by its tag, not by an id.
        dibs.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        // Runs the main-thread work posted by the payment callback so the final step is on screen
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // Final step: the terms, then the account is created.
        assertNotNull(activity.findViewById(R.id.login_createacc_step_final_terms_page_body));
        // Returns only once the activity has finished with RESULT_OK, so the customer exists on
        // the server afterwards.
        acceptTheTerms(activity);
        // The server keys customers by country code, a space, then the number, e.g. "45 " followed
        // by the typed phone.
        JsonObject profile = server.customers.get("45 " + phone).profile;
        assertEquals("Bo Hansen", profile.get("name").getAsString());
        assertEquals("bo@example.dk", profile.get("email").getAsString());
        // The provider comes from the card step that was just completed.
        assertEquals("Dibs", profile.get("paymentProvider").getAsString());
        assertEquals("4711", profile.get("paymentToken").getAsString());
        // Creating the account also logs the user in; no separate login step is taken.
        assertTrue(MBApp.getAccountManager(app).isLoggedIn());
        assertEquals("Bo Hansen", MBApp.getAccountManager(app).getProfile().getName());
    }

    @Test
    public void createAnAccountHoldsAShortPasswordToTheServersMinimum() throws Exception {
        // Same flow as the first test, but the passwords are too short for the server's minimum.
        final LoginRegistrationActivity activity = Robolectric.buildActivity(LoginRegistrationActivity.class).setup().get();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) activity.findViewById(R.id.edit_dateofbirth)).getText().length() > 0;
            }
        });
        type(activity, R.id.edit_username, "Bo Hansen");
        // A fresh number, so the test does not collide with customers that earlier tests left on
        // the shared server.
        type(activity, R.id.edit_mobilenumber, newPhoneNumber());
        type(activity, R.id.edit_email, "bo@example.dk");
        type(activity, R.id.edit_email_repeat, "bo@example.dk");
        // Four characters, below the minimum of 6 that the expected error message is formatted
        // with.
        type(activity, R.id.edit_password, "kort");
        type(activity, R.id.edit_password_repeat, "kort");
        activity.findViewById(R.id.btn_action_continue).performClick();
        // Lets the validation run and its snackbar appear before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The message is built from the password-length string resource with 6 as its argument, so
        // a different server minimum changes the expected text.
        assertEquals(activity.getString(R.string.uierror_password_min_length_7_digits, 6), text(activity, R.id.snackbar_text));
        // The username field is still present, so the form stayed on step one instead of moving
        // on.
        assertNotNull(activity.findViewById(R.id.edit_username));
    }

    @Test
    public void logInFromTheMenuShowsTheErrorsThenTheLoggedInMenu() throws Exception {
        // Registers a customer on the server and returns its number; "hemmelig" is the password
        // that logs it in later.
        String phone = newCustomer(null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login form opens inside MainActivity from the side menu; there is no separate
        // activity.
        openMenuItem(activity, R.string.nav_login);
        Button login = (Button) activity.findViewById(R.id.btn_action_login);
        type(activity, R.id.edit_mobile, phone);
        // An empty field keeps the login button off.
        assertFalse(login.isEnabled());
        // A wrong password, to get the server's rejection first.
        type(activity, R.id.edit_password, "forkert");
        login.performClick();
        // The login request is asynchronous, so the snackbar is waited for rather than read at
        // once.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.snackbar_text) != null;
            }
        });
        // A rejected password is shown as the grant-type error text, and the user stays logged
        // out.
        assertEquals(activity.getString(R.string.error_server_grant_type), text(activity, R.id.snackbar_text));
        assertFalse(MBApp.getAccountManager(app).isLoggedIn());

        // The right password, typed into the same field on the same screen.
        type(activity, R.id.edit_password, "hemmelig");
        login.performClick();
        // The login form leaving the view tree is the sign that the login succeeded.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.edit_mobile) == null;
            }
        });
        assertTrue(MBApp.getAccountManager(app).isLoggedIn());
        // menuItem returns null when no row carries the title, so these two lines show the menu
        // switched to its logged-in rows.
        assertNotNull(menuItem(activity, R.string.nav_profile_logout));
        assertNull(menuItem(activity, R.string.nav_login));
    }

    @Test
    public void logInFromLoginActivityReportsSuccess() throws Exception {
        String phone = newCustomer(null);
        // LoginActivity on its own, as started by another screen for a result.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.edit_mobile, phone);
        type(activity, R.id.edit_password, "hemmelig");
        activity.findViewById(R.id.btn_action_login).performClick();
        // Waits for the activity to finish itself after a successful login.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Callers learn of the success through RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(MBApp.getAccountManager(app).isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsATemporaryOneThenLoginWithItNeedsANewPassword() throws Exception {
        final String phone = newCustomer(null);
        // The controller is kept so the login screen can be sent to the background and brought
        // back later, as if the forgot-password screen covered it.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity loginActivity = login.get();
        type(loginActivity, R.id.edit_mobile, phone);
        // Starts the forgot-password screen for a result, carrying the typed number.
        loginActivity.findViewById(R.id.btn_forgot_password).performClick();
        // The recorded intent is used twice: to build the forgot-password activity and to deliver
        // its result back.
        ShadowActivity.IntentForResult forgot = shadowOf(loginActivity).getNextStartedActivityForResult();
        // Pausing and stopping mirrors the login screen being covered by the next one.
        login.pause().stop();

        final LoginForgotPasswordActivity activity = Robolectric.buildActivity(LoginForgotPasswordActivity.class, forgot.intent).setup().get();
        // The number passed in the intent is already filled in.
        assertEquals(phone, text(activity, R.id.edit_mobilenumber));
        activity.findViewById(R.id.btn_action).performClick();
        // The number field disappearing means the confirmation step replaced the request form.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.edit_mobilenumber) == null;
            }
        });
        // The newest sent message belongs to this request; its form is "+45 ", the number, ": ",
        // then the temporary password.
        String message = server.sentMessages.get(server.sentMessages.size() - 1);
        assertTrue(message.startsWith("+45 " + phone + ": "));
        // Keeps everything after the first ": ", e.g. "+45 12345678: abc" gives "abc".
        String temporary = message.substring(message.indexOf(": ") + 2);
        // On the confirmation step the same button closes the screen.
        activity.findViewById(R.id.btn_action).performClick();
        assertTrue(activity.isFinishing());

        // Back on the login screen: the number is filled in and the forgot-password texts show.
        shadowOf(loginActivity).receiveResult(forgot.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The result is handed over before restart and resume, so the screen shows the number and
        // the forgot-password state when it becomes visible again.
        login.restart().resume();
        assertEquals(phone, text(loginActivity, R.id.edit_mobile));
        assertEquals(loginActivity.getString(R.string.login_title_forgot_pass_state), text(loginActivity, R.id.title));
        assertEquals(View.VISIBLE, loginActivity.findViewById(R.id.message).getVisibility());
        // Logs in with the temporary password taken from the message.
        type(loginActivity, R.id.edit_password, temporary);
        loginActivity.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginActivity.isFinishing();
            }
        });
        // Login with a temporary password succeeds but marks the account as needing a new
        // password.
        assertTrue(MBApp.getAccountManager(app).isPasswordChangeNeeded());
    }

    @Test
    public void logOutFromTheMenuAsksThenShowsTheLoginScreenLoggedOut() throws Exception {
        // Logs in through LoginActivity first, so the MainActivity built below starts in the
        // logged-in state.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_mobile, newCustomer(null));
        type(login, R.id.edit_password, "hemmelig");
        login.findViewById(R.id.btn_action_login).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Built only after the login, so its menu offers the logout row.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuItem(activity, R.string.nav_profile_logout);
        // The menu item shows the dialog under the tag "LogoutDialog", which is how it is found
        // here.
        LogoutDialog dialog = (LogoutDialog) activity.getSupportFragmentManager().findFragmentByTag("LogoutDialog");
        // The dialog's views live in its own window, so the text is looked up in the window's
        // decor view, not in the activity.
        assertEquals(activity.getString(R.string.logout_dialog_message), text(dialog.getDialog().getWindow().getDecorView(), R.id.description));
        // Confirms the logout.
        dialog.getDialog().findViewById(R.id.action_positive).performClick();
        // Runs the posted logout work before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MBApp.getAccountManager(app).isLoggedIn());
        // After logging out, MainActivity shows the login form and the menu offers the login row
        // again.
        assertNotNull(activity.findViewById(R.id.btn_action_login));
        assertNotNull(menuItem(activity, R.string.nav_login));
    }

    /** The side menu's row with the title, or null. */
    private static View menuItem(Activity activity, int titleRes) {
        // The menu is a RecyclerView, so a title can only be found among rows that have been laid
        // out.
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.main_menu);
        // Called first so that findText searches all rows, not only the ones already laid out.
        layOutAllRows(menu);
        return findText(menu, activity.getString(titleRes));
    }

    @Test
    public void forgotPasswordKeepsItsStepNumberAndCountryWhenRecreated() throws Exception {
        // An existing customer, so the server accepts the forgot-password request.
        String phone = newCustomer(null);
        // Called with Sweden; the user picks Denmark, the customer's country.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The last two arguments are passed as given; the result checked at the end must carry the
        // dropdown position picked below, not the one passed here.
        LoginForgotPasswordActivity.startForResult(login, phone, 3, 1);
        // Builds the forgot-password screen from the intent that startForResult recorded on the
        // login activity.
        ActivityController<LoginForgotPasswordActivity> forgot = Robolectric.buildActivity(LoginForgotPasswordActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup();
        // Picks position 0 in the country dropdown before sending.
        chooseFromDropdown(forgot.get().findViewById(R.id.edit_country_code), 0);
        forgot.get().findViewById(R.id.btn_action).performClick();
        // Held in a final local so the callback can read it; the controller hands out a new
        // instance after recreate.
        final LoginForgotPasswordActivity first = forgot.get();
        // Waits for the confirmation step before recreating.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.findViewById(R.id.edit_mobilenumber) == null;
            }
        });

        // recreate() destroys the activity and builds a new one from its saved state, as after a
        // configuration change.
        LoginForgotPasswordActivity activity = forgot.recreate().get();
        // The new instance is still on the confirmation step, with no number field.
        assertNull(activity.findViewById(R.id.edit_mobilenumber));
        // On this step the button closes the screen with its result.
        activity.findViewById(R.id.btn_action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the number under LoginMainFragment.EXTRA_NUMBER.
        assertEquals(phone, shadowOf(activity).getResultIntent().getStringExtra(LoginMainFragment.EXTRA_NUMBER));
        // The default -1 would show a missing extra; 0 is the picked position, which survived the
        // recreate.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(LoginMainFragment.EXTRA_CODE_POS, -1));
    }

    @Test
    public void createAnAccountKeepsItsStepAndEntriesWhenRecreated() throws Exception {
        // The controller is kept so the activity can be recreated mid-flow.
        ActivityController<LoginRegistrationActivity> controller = Robolectric.buildActivity(LoginRegistrationActivity.class).setup();
        // awaitForm is used instead of the birthday check, because after a recreate the restored
        // birthday already has text.
        awaitForm(controller.get());
        // Fills step one; the radio button set next chooses the other payment way instead of the
        // card.
        String phone = fillStepOne(controller.get());
        ((CompoundButton) controller.get().findViewById(R.id.radio_mobilepay)).setChecked(true);

        // Recreated on step one: the entries, the picked birthday among them, stay.
        awaitForm(controller.recreate().get());
        // The picked birthday survived the recreate as text.
        assertEquals("17. MAJ 1990", text(controller.get(), R.id.edit_dateofbirth));
        // With that payment way chosen, continue leads straight to the terms page, with no card
        // step in between.
        controller.get().findViewById(R.id.btn_action_continue).performClick();
        // Kept final for the callback; it is the instance from before the second recreate.
        final LoginRegistrationActivity before = controller.get();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return before.findViewById(R.id.login_createacc_step_final_terms_page_body) != null;
            }
        });

        // Recreated on the final step: it stays, and the account is made from the entries.
        final LoginRegistrationActivity activity = controller.recreate().get();
        // The final step is restored, not step one.
        assertNotNull(activity.findViewById(R.id.login_createacc_step_final_terms_page_body));
        // The account is created from the entries carried over both recreates.
        acceptTheTerms(activity);
        JsonObject profile = server.customers.get("45 " + phone).profile;
        assertEquals("Bo Hansen", profile.get("name").getAsString());
        // The provider follows from the radio button checked before the first recreate.
        assertEquals("MobilePay", profile.get("paymentProvider").getAsString());
    }

    /** Fills step one for Bo Hansen, born 17 May 1990, with a new phone number; gives the number. */
    private static String fillStepOne(FragmentActivity activity) {
        // A fresh number each call, so repeated runs do not reuse a customer on the shared server.
        String phone = newPhoneNumber();
        type(activity, R.id.edit_username, "Bo Hansen");
        // getInstance keeps the current time of day; only the year, month and day are set.
        Calendar day = Calendar.getInstance();
        day.set(1990, Calendar.MAY, 17);
        // Chooses the day through the date picker dialog found under this fragment tag.
        pickDate(activity, R.id.edit_dateofbirth, "tag.DateOfBirthDatePicker", day);
        type(activity, R.id.edit_mobilenumber, phone);
        type(activity, R.id.edit_email, "bo@example.dk");
        type(activity, R.id.edit_email_repeat, "bo@example.dk");
        // Eight characters, enough for the minimum of 6 that the short-password test runs into.
        type(activity, R.id.edit_password, "hemmelig");
        type(activity, R.id.edit_password_repeat, "hemmelig");
        return phone;
    }

    /** Continues from the final step and waits until the account is made and the screen closes. */
    private static void acceptTheTerms(final Activity activity) throws Exception {
        // On the final page, continue submits the account.
        activity.findViewById(R.id.btn_action_continue).performClick();
        // The activity finishes itself only after the account has been created.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // RESULT_OK tells the caller the account was made.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Waits until step one's form is wired up, once the password requirements have arrived. */
    private static void awaitForm(final Activity activity) throws Exception {
        // The continue button gets its click listener only once the form is wired up, which also
        // holds after a recreate.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_action_continue).hasOnClickListeners();
            }
        });
    }

    @Test
    public void aCountryCodeDropdownWhoseItemsAreSetBeforeItsStateReturnsShowsTheRestoredCountry() throws Exception {
        // The activity only serves as context for the dropdowns built below.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same default list is given to both dropdowns, so position 2 means the same country
        // in each.
        List<CountryCode> codes = DefaultCountryCodesProvider.fromDefault(app.getResources()).getCountryCodes();
        MBCountryCodeDropdown before = new MBCountryCodeDropdown(activity);
        // Saved view state is keyed by view id, so both dropdowns need the same id for the state
        // to carry over.
        before.setId(R.id.edit_country_code);
        before.setItems(codes);
        // Selects the third entry, which the restored dropdown must show.
        before.select(2);
        SparseArray<Parcelable> state = new SparseArray<>();
        // Writes the dropdown's state into the array under its id.
        before.saveHierarchyState(state);
        // As a screen made anew after a turn: its items are set in onCreate, then its state returns
        MBCountryCodeDropdown after = new MBCountryCodeDropdown(activity);
        after.setId(R.id.edit_country_code);
        // Items are set before the state returns; this order is the case under test.
        after.setItems(codes);
        after.restoreHierarchyState(state);
        // Checks both the selected model and the name shown on screen, since either could fall
        // behind the other.
        assertEquals(codes.get(2).getName(), after.getSelectedCountryCode().getName());
        assertEquals(codes.get(2).getName(), text(after, R.id.nameTextView));
    }
}
