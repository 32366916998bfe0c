package dk.garlarex.mobilbillet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import dk.dibs.android.library.DibsPayment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.ticketserver.TicketServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login jobs as a user does them: typing into the screens of login/ against the ticket server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private MBApp app;
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        app = (MBApp) RuntimeEnvironment.getApplication();
        server = TicketServer.shared();
    }

    @Test
    public void createAnAccountWithACardCreatesTheCustomerAndLogsIn() throws Exception {
        final LoginRegistrationActivity activity = Robolectric.buildActivity(LoginRegistrationActivity.class).setup().get();
        // The form is wired up once the password requirements have arrived.
        final EditText birthday = (EditText) activity.findViewById(R.id.edit_dateofbirth);
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return birthday.getText().length() > 0;
            }
        });
        String phone = newPhoneNumber();
        type(activity, R.id.edit_username, "Bo Hansen");
        long now = SystemClock.uptimeMillis();
        birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag.DateOfBirthDatePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(1990, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17. MAJ 1990", birthday.getText().toString());
        type(activity, R.id.edit_mobilenumber, phone);
        type(activity, R.id.edit_email, "bo@example.dk");
        type(activity, R.id.edit_email_repeat, "bo@example.dk");
        type(activity, R.id.edit_password, "hemmelig");
        type(activity, R.id.edit_password_repeat, "hemmelig");
        activity.findViewById(R.id.btn_action_continue).performClick();

        // Step two: the card window of the DIBS stand-in; the test lets the card be accepted.
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.dibs_payment_view) != null;
            }
        });
        DibsPayment dibs = (DibsPayment) activity.findViewById(R.id.dibs_payment_view);
        dibs.acceptPayment("4711");
        dibs.findViewWithTag(DibsPayment.PAY_TAG).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Final step: the terms, then the account is created.
        assertNotNull(activity.findViewById(R.id.login_createacc_step_final_terms_page_body));
        activity.findViewById(R.id.btn_action_continue).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject profile = server.customers.get("45 " + phone).profile;
        assertEquals("Bo Hansen", profile.get("name").getAsString());
        assertEquals("bo@example.dk", profile.get("email").getAsString());
        assertEquals("Dibs", profile.get("paymentProvider").getAsString());
        assertEquals("4711", profile.get("paymentToken").getAsString());
        assertTrue(MBApp.getAccountManager(app).isLoggedIn());
        assertEquals("Bo Hansen", MBApp.getAccountManager(app).getProfile().getName());
    }

    @Test
    public void createAnAccountHoldsAShortPasswordToTheServersMinimum() throws Exception {
        final LoginRegistrationActivity activity = Robolectric.buildActivity(LoginRegistrationActivity.class).setup().get();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) activity.findViewById(R.id.edit_dateofbirth)).getText().length() > 0;
            }
        });
        type(activity, R.id.edit_username, "Bo Hansen");
        type(activity, R.id.edit_mobilenumber, newPhoneNumber());
        type(activity, R.id.edit_email, "bo@example.dk");
        type(activity, R.id.edit_email_repeat, "bo@example.dk");
        type(activity, R.id.edit_password, "kort");
        type(activity, R.id.edit_password_repeat, "kort");
        activity.findViewById(R.id.btn_action_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = (TextView) activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.uierror_password_min_length_7_digits, 6), error.getText().toString());
        assertNotNull(activity.findViewById(R.id.edit_username));
    }

    @Test
    public void forgotPasswordSendsATemporaryOneAndMarksTheNumberForANewPassword() throws Exception {
        final String phone = createCustomer();
        Intent intent = new Intent(app, LoginForgotPasswordActivity.class).putExtra("extra.number", phone);
        final LoginForgotPasswordActivity activity = Robolectric.buildActivity(LoginForgotPasswordActivity.class, intent).setup().get();
        assertEquals(phone, ((EditText) activity.findViewById(R.id.edit_mobilenumber)).getText().toString());
        activity.findViewById(R.id.btn_action).performClick();
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.edit_mobilenumber) == null;
            }
        });
        String message = server.sentMessages.get(server.sentMessages.size() - 1);
        assertTrue(message.startsWith("+45 " + phone + ": "));
        final String temporary = message.substring(message.indexOf(": ") + 2);

        // Step two goes back to the login screen with the number.
        activity.findViewById(R.id.btn_action).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, shadowOf(activity).getResultIntent().getStringExtra("extra.number"));
        final AccountManager accountManager = MBApp.getAccountManager(app);
        assertTrue(accountManager.isPasswordForgotten());

        // The temporary password logs in, and a new password is then needed.
        final AccountManager.Result[] result = new AccountManager.Result[1];
        accountManager.login(phone, "45", temporary, new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result returned) {
                result[0] = returned;
            }
        });
        awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0].get());
        assertTrue(accountManager.isPasswordChangeNeeded());
    }

    private String createCustomer() throws Exception {
        String phone = newPhoneNumber();
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.name = "Anna";
        request.phoneNumber = phone;
        request.countryCode = "45";
        request.password = "hemmelig";
        assertTrue(NetworkClient.get(app).getUnAuthorizedAPI().createCustomerLocal(request).execute().isSuccess());
        return phone;
    }

    private static String newPhoneNumber() {
        return String.valueOf(20000000 + System.nanoTime() % 70000000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
