/*
 * Wraps the stop searches of LocationApi in a Call of Zone lists, converting each LocationResponse
 * with Zone.from. Text searches carry their input into the adapter, so asynchronous results are
 * cached in Realm keyed by that input and replayed when the network call fails or returns an error
 * status. Coordinate searches pass null and are never cached. The synchronous execute path neither
 * reads nor writes the cache, and cancel, clone, request and the status flags delegate to the
 * wrapped call.
 */
package dk.garlarex.mobilbillet.remote.location;

import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.model.realm.ZoneRealm;
import dk.garlarex.mobilbillet.utils.AppLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationController {

    private final static String TAG = LocationController.class.getSimpleName();

    private final LocationApi locationApi;

    public LocationController(LocationApi locationsApi) {
        this.locationApi = locationsApi;
    }

    /**
     * The null input turns off both caching and the cache fallback for this call.
     */
    public Call<List<Zone>> getZonesByLocation(int coorX, int coorY, int maxRadiusMeters) {
        Call<List<LocationResponse>> call = locationApi.getNearbyStops(coorX, coorY, maxRadiusMeters);
        return new RetrofitCallAdapter(call, null);
    }

    /**
     * The query text doubles as the cache key, so the same text typed again can be served from
     * Realm when the request fails.
     */
    public Call<List<Zone>> getZonesByComplete(String textForCompletion) {
        return new RetrofitCallAdapter(locationApi.getLocation(textForCompletion), textForCompletion);
    }

    private static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    private static class RetrofitCallAdapter implements Call<List<Zone>> {
        private final Call<List<LocationResponse>> initialCall;

        /**
         * Cache key for Realm lookups and writes; null means the call is not cached.
         */
        private final String userInput;

        private RetrofitCallAdapter(Call<List<LocationResponse>> call, String userInput) {
            initialCall = call;

            this.userInput = userInput;
        }

        /**
         * A null body becomes an empty list rather than null.
         */
        private List<Zone> transform(List<LocationResponse> response) {
            List<Zone> result = new ArrayList<>();
            if (response != null) {
                for (LocationResponse location : response) {
                    Zone zone = Zone.from(location);
                    result.add(zone);
                }
            }
            return result;
        }

        @Override
        public Response<List<Zone>> execute() throws IOException {
            // An error status stays an error response.
            Response<List<LocationResponse>> response = initialCall.execute();
            // On success the converted list replaces the body; on error the wrapped error body and
            // raw response are passed through unchanged.
            return response.isSuccess() ? Response.success(transform(response.body())) : Response.<List<Zone>>error(response.errorBody(), response.raw());
        }

        @Override
        public void enqueue(final Callback<List<Zone>> callback) {
            initialCall.enqueue(new Callback<List<LocationResponse>>() {
                @Override
                public void onResponse(Call<List<LocationResponse>> call, Response<List<LocationResponse>> response) {
                    if (!response.isSuccess()) {
                        // An error status is handled like a failed call: cached zones or the failure.
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    List<Zone> transformedList = transform(response.body());

                    if (userInput != null) {
                        // Every successful response replaces the cache for this input.
                        saveLocationZones(userInput, transformedList);
                    }
                    // The callback receives this adapter, not the wrapped call, so callers can
                    // cancel or clone through the same object.
                    callback.onResponse(RetrofitCallAdapter.this, Response.success(transformedList));
                }

                @Override
                public void onFailure(Call<List<LocationResponse>> call, Throwable t) {
                    // Fall back to zones cached for the same input, if any
                    if (userInput != null) {
                        // A separate Realm instance is opened for the lookup and closed in
                        // finally, including on the early return after a cache hit.
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            RealmResults<ZoneRealm> zoneRealmResults = realm.where(ZoneRealm.class).equalTo("userInput", userInput).findAll();
                            if(zoneRealmResults.size() > 0) {
                                List<Zone> zoneList = new ArrayList<>();
                                for (ZoneRealm zoneR : zoneRealmResults) {
                                    // Each cached row is rebuilt into one Zone from its name, id
                                    // and zone.
                                    zoneList.add(new Zone(zoneR.getName(), zoneR.getId(), zoneR.getZone()));
                                }
                                callback.onResponse(RetrofitCallAdapter.this, Response.success(zoneList));
                                return;
                            }
                        } finally {
                            realm.close();
                        }
                    }
                    // Reached with no input, or when nothing is cached for it; the original
                    // Throwable is passed on.
                    callback.onFailure(RetrofitCallAdapter.this, t);
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return initialCall.isExecuted();
        }

        @Override
        public void cancel() {
            initialCall.cancel();
        }

        @Override
        public boolean isCanceled() {
            return initialCall.isCanceled();
        }

        @Override
        public Call<List<Zone>> clone() {
            // The clone keeps the user input, so the copy still caches and falls back under the
            // same key.
            return new RetrofitCallAdapter(initialCall.clone(), userInput);
        }

        @Override
        public Request request() {
            return initialCall.request();
        }
    }

    /**
     * Replaces every cached ZoneRealm row for the input with the given zones in one asynchronous
     * Realm transaction. An empty list leaves the input with no cached rows, so a later failure
     * for it goes straight to onFailure.
     */
    public static void saveLocationZones(final String input, final List<Zone> zoneList) {
        AppLog.debug(TAG, "saveLocationZones "+zoneList.size());
        // This instance stays open until the transaction's success or error callback closes it.
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<ZoneRealm> zoneRealmResults = realm.where(ZoneRealm.class).equalTo("userInput", input).findAll();
                // A delete failure is only logged and does not stop the inserts below.
                try {
                    zoneRealmResults.deleteAllFromRealm();
                } catch (Throwable e) {
                    AppLog.error(TAG, "Tried deleting from realm", e);
                }

                // Each Zone becomes one new row tagged with the input, so the lookup in onFailure
                // finds it by the userInput field.
                for (Zone zone : zoneList) {
                    ZoneRealm zoneRealm = realm.createObject(ZoneRealm.class);
                    zoneRealm.setId(zone.id);
                    zoneRealm.setName(zone.name);
                    zoneRealm.setZone(zone.zone);
                    zoneRealm.setUserInput(input);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                AppLog.debug(TAG, "onSuccess");
                realm.close();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                AppLog.debug(TAG, "onError");
                realm.close();
            }
        });

    }

}
