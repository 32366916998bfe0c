package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.ApiStatus;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Served by the plain client, which has no device id or availability interceptor. The status query
 * fixes its own version, independent of the version header.
 */
public interface GarlaRexVerificationAPI {

    /**
     * Retrieves the current status for the API.
     *
     * @return api status
     */
    @GET("v1/status?platform=android&version=1.7")
    Call<ApiStatus> status();

    @GET("v1/device/id/new")
    Call<DeviceId> deviceId();

}
