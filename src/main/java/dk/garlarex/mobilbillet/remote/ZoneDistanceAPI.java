/*
 * Retrofit declarations for the zone-distance endpoint, whose response is read as an Integer.
 */
package dk.garlarex.mobilbillet.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ZoneDistanceAPI {
    @GET("v2/orderinfo/zonedistance")
    Call<Integer> zoneDistance(@Query("fromZone") String fromZone,
                               @Query("toZone") String toZone);

    /**
     * Same path as above, with an added viaZoneId query parameter for the intermediate zone.
     */
    @GET("v2/orderinfo/zonedistance")
    Call<Integer> zoneDistance(@Query("fromZone") String fromZone,
                               @Query("viaZoneId") String viaZone,
                               @Query("toZone") String toZone);
}
