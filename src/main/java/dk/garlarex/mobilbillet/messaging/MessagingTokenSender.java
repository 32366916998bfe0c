/*
 * Posts a token registration to the push API asynchronously and routes the outcome to optional
 * callbacks. setDeviceRegistrationConfig must be called before send; with no config or a null
 * token, send does nothing and neither callback runs.
 */
package dk.garlarex.mobilbillet.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.remote.MessageSendApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class MessagingTokenSender
{
    private final MessageSendApi sendApi;
    /**
     * Not final; each setDeviceRegistrationConfig call replaces it, and send uses whichever config
     * is current.
     */
    private DeviceRegistrationConfig config;

    public MessagingTokenSender(@NonNull MessageSendApi sendApi)
    {
        this.sendApi = sendApi;
    }

    public void send(@Nullable String token, @Nullable final Action1<Response<Void>> successAction, @Nullable final Action1<Throwable> errorAction)
    {
        if (token != null && config != null) {
            // Retrofit calls onResponse for any HTTP status, so the success action also receives
            // error statuses and has to check them.
            sendApi.registerForPush(config.createRegistration(token)).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (successAction != null) {
                        successAction.call(response);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable throwable) {
                    if (errorAction != null) {
                        errorAction.call(throwable);
                    }
                }
            });
        }
    }

    public void setDeviceRegistrationConfig(@NonNull DeviceRegistrationConfig config)
    {
        this.config = config;
    }
}
