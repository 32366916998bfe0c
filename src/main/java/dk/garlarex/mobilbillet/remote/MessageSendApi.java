package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.messaging.MessagingDeviceRegistration;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit interface for push registration; the path is relative to the client's base URL.
 */
public interface MessageSendApi {

    /**
     * Registers the device's push token (with language and consent) for push messages.
     *
     * @return no content
     */
    @POST("v1/push/register")
    Call<Void> registerForPush(@Body MessagingDeviceRegistration registration);

}
