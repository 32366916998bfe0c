package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.TimeCheck;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Served by its own client with 60-second timeouts, twice the 30 seconds used elsewhere.
 */
public interface GarlaRexUnAuthorizedTimeCheckAPI {

    /**
     * Retrieves the current server time.
     *
     * @return time check model
     */
    @GET("v1/time/current")
    Call<TimeCheck> currentTime();

}
