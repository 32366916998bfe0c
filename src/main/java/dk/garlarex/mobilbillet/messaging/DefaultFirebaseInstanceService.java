/*
 * Keeps the server's push registration current whenever the Firebase instance token changes.
 * onCreate builds a token controller over the app's shared preferences and a sender over the
 * message-send API. On each refresh the new token is stored first and then sent with the device
 * registration config. Because storing comes first, the token is kept even when sending fails. The
 * sent time is recorded only after a successful response.
 */
package dk.garlarex.mobilbillet.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.remote.MessageSendApi;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.date.DateTime;
import dk.garlarex.mobilbillet.utils.date.DefaultDateTime;

import retrofit2.Response;

import rx.functions.Action1;

public class DefaultFirebaseInstanceService extends FirebaseInstanceIdService
{
    private static final String TAG = "FirebaseInstance";

    /**
     * Shared between onTokenRefresh and the success callback, which marks the token as sent.
     */
    private MessagingTokenController tokenController;
    private MessagingTokenSender tokenSender;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Context context = getApplicationContext();
        SharedPreferences preferences = MBApp.getSharedPreferences(context);
        DateTime dateTime = new DefaultDateTime();
        tokenController = new MessagingTokenController(preferences, dateTime);

        MessageSendApi sendApi = NetworkClient.get(context).getMessageSendApi();
        tokenSender = new MessagingTokenSender(sendApi);
    }

    @Override
    public void onTokenRefresh()
    {
        // May be null; the sender then makes no request and neither callback runs.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.debug(TAG, "Refreshed token received");

        tokenController.putToken(refreshedToken);
        sendToken(refreshedToken);
    }

    private void sendToken(String refreshedToken)
    {
        final Context context = getApplicationContext();
        // The config is fetched again on every send rather than once in onCreate, so the
        // registration carries the settings as they are at this refresh.
        tokenSender.setDeviceRegistrationConfig(MBApp.getDeviceRegistrationConfig(context));
        tokenSender.send(refreshedToken, new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
                // Only a success status counts as sent.
                if (response.isSuccess()) {
                    // Records the current time, which isTokenSent and isTokenValid later read.
                    tokenController.setTokenSent();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable)
            {
                NetworkingError networkingError = NetworkingError.from(throwable);
                // A failure is only logged and setTokenSent is not called, so isTokenSent stays
                // false until a later send succeeds.
                AppLog.debug(TAG, networkingError.getMessageText(context));
            }
        });
    }
}
