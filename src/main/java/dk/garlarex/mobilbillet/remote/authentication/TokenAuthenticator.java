/*
 * Attaches the stored bearer token to outgoing OkHttp requests and, when a response asks for
 * authentication, renews the token and retries. The same AccountManager serves both roles:
 * intercept reads the current token for every request, while authenticate calls reNewToken. If
 * there is no token, renewal fails or the chain of retries grows too long, authenticate logs the
 * user out and returns null so OkHttp gives up.
 */
package dk.garlarex.mobilbillet.remote.authentication;

import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator, Interceptor {

    public static final String AUTHORIZATION_HEADER = "Authorization";

    private final static String TAG = TokenAuthenticator.class.getSimpleName();

    private final static int MAX_AUTHENTIFICATION_TRIES = 3;

    private AccountManager mAccountManager;

    public TokenAuthenticator(AccountManager accountsManager) {
        this.mAccountManager = accountsManager;
    }

    /**
     * Counts the response plus every prior response in its chain: a first 401 gives 1, and a 401
     * after one retry gives 2.
     */
    private static int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * Authenticator
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        UserToken lastToken = mAccountManager.getToken();
        AppLog.debug(TAG, "::authenticate("+route.socketAddress().toString()+") lastToken = " + lastToken);
        if (lastToken != null) {
            // With the limit of 3, renewal happens for counts 1 and 2; a third challenge falls
            // through to logout.
            if (responseCount(response) < MAX_AUTHENTIFICATION_TRIES) {
                UserToken newToken = mAccountManager.reNewToken();
                if (newToken != null) {
                    // Removing the header first keeps the old token from being sent alongside the
                    // new one.
                    return response.request().newBuilder()
                            .removeHeader(AUTHORIZATION_HEADER)
                            .addHeader(AUTHORIZATION_HEADER, "Bearer " + newToken.accessToken)
                            .build();
                }
            }
        }
        // No token, too many tries or renewal failed: log the user out
        mAccountManager.logout();
        return null;
    }

    /**
     * Interceptor
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        UserToken lastToken = mAccountManager.getToken();
        AppLog.debug(TAG, "::intercept("+chain.request().url().toString()+") lastToken = " + lastToken);
        Request request = chain.request();
        if (lastToken != null) {
            request = request.newBuilder().addHeader(AUTHORIZATION_HEADER, "Bearer " + lastToken.accessToken).build();
        }
        return chain.proceed(request);
    }

}
