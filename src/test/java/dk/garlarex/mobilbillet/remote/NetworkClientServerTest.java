/*
 * Creates an account through the AccountManager, which leaves an access token in place, then makes
 * the server expire all tokens. A synchronous getCustomer call through NetworkClient must then
 * still succeed, and the stored access token must be a different one. The polling loop idles the
 * main looper so the create callback, posted there, can run while the test thread waits.
 */
package dk.garlarex.mobilbillet.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.ticketserver.TicketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

/**
 * NetworkClient reaches the ticket server stand-in through its base-URL setting (mobilbillet.api).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientServerTest {

    /**
     * The application as MBApp, for the account manager and NetworkClient.
     */
    private MBApp app;
    /**
     * The shared server; the test uses it to expire tokens.
     */
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        app = (MBApp) RuntimeEnvironment.getApplication();
        server = TicketServer.shared();
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallGoesThrough() throws Exception {
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.phoneNumber = "20304050";
        request.countryCode = "45";
        request.password = "hemmelig";
        request.name = "Ane Jensen";
        // A one-element array lets the anonymous callback hand its result back to the test thread.
        final AccountManager.Result[] result = new AccountManager.Result[1];
        MBApp.getAccountManager(app).createAccount(request, new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result returnItem) {
                result[0] = returnItem;
            }
        });
        // Polls for up to 20 s, sleeping 20 ms between rounds and idling the main looper so the
        // callback can run; on timeout result[0] stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(result[0].get());
        // The token from before expiry, kept to compare with the token after the call.
        String expired = MBApp.getAccountManager(app).getToken().accessToken;
        // From here on the server rejects the stored token.
        server.expireTokens();

        // Executes on the test thread; the call goes through only if the client renews the token
        // and retries.
        Response<CustomerModel> profile = NetworkClient.get(app).getGarlarexAPI().getCustomer().execute();

        assertEquals("Ane Jensen", profile.body().getName());
        // A different token shows that a renewal happened, not that the old token was accepted.
        assertNotEquals(expired, MBApp.getAccountManager(app).getToken().accessToken);
    }
}
