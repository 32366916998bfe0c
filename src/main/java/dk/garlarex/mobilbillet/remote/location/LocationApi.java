/*
 * Retrofit calls for stops: a free-text location search and a nearby search by coordinates and a
 * radius in meters, both returning lists of LocationResponse.
 */
package dk.garlarex.mobilbillet.remote.location;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LocationApi {

    @GET("v1/travelinfo/location")
    Call<List<LocationResponse>> getLocation(
        @Query("query") String locationText
    );

    @GET("v1/travelinfo/nearbylocation")
    Call<List<LocationResponse>> getNearbyStops(
        @Query("xCoord") int longitude,
        @Query("yCoord") int latitude,
        @Query("maxRadius") int distanceRangeMeters
    );

}
