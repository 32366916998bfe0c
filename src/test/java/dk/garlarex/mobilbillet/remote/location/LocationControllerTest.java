/*
 * Fills the zone cache through a normal type-ahead call, then builds a LocationController around a
 * LocationApi whose OkHttp client cannot reach the server. In one test every request throws an
 * IOException; in the other every request gets a 503 reply. In both tests the controller must
 * still answer with the cached zone. The complete helper enqueues the call and polls the main
 * looper, because the Retrofit callback is delivered there.
 */
package dk.garlarex.mobilbillet.remote.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.ticketserver.TicketServer;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Type-ahead zones are kept in the Realm cache and served from it when the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {

    @Test
    public void cachedZonesKeepTheirZoneWhenTheServerCannotBeReached() throws Exception {
        // The first call goes to the real server and fills the cache; its zone field must be
        // "4308".
        assertEquals("4308", complete(NetworkClient.get(RuntimeEnvironment.getApplication()).getLocationsController()).zone);
        // The cache is written in the background; give it time to land.
        Thread.sleep(500);
        // Runs callbacks the cache write may have posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Every request fails before reaching the network, as with no connection.
        OkHttpClient offline = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        }).build();
        // Same base URL and Gson converter as the normal client, so only the transport differs.
        LocationApi api = new Retrofit.Builder().baseUrl(TicketServer.shared().url()).client(offline)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory()).build().create(LocationApi.class);
        // Compares the whole Zone returned by the cache, not only its zone field.
        assertEquals(new Zone("Engby Mark", "108", "4308"), complete(new LocationController(api)));
    }

    @Test
    public void anErrorStatusServesTheCachedZones() throws Exception {
        // Same cache fill as in the first test.
        complete(NetworkClient.get(RuntimeEnvironment.getApplication()).getLocationsController());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // The server appears to answer, but with status 503 and an empty JSON body, so this covers
        // the HTTP-error path, not the I/O-failure path.
        OkHttpClient failing = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503)
                        .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
            }
        }).build();
        LocationApi api = new Retrofit.Builder().baseUrl(TicketServer.shared().url()).client(failing)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory()).build().create(LocationApi.class);
        // A 503 must give the same cached zone as the offline case.
        assertEquals(new Zone("Engby Mark", "108", "4308"), complete(new LocationController(api)));
    }

    /** The first zone the controller completes "engby" with. */
    private static Zone complete(LocationController controller) throws Exception {
        // Holds either the first Zone or the Throwable; the loop below ends when either arrives.
        final Object[] answer = new Object[1];
        controller.getZonesByComplete("engby").enqueue(new Callback<List<Zone>>() {
            @Override
            public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                answer[0] = response.body().get(0);
            }

            @Override
            public void onFailure(Call<List<Zone>> call, Throwable t) {
                // A failure is stored too, so the wait ends early; the cast on return then throws,
                // and the test fails with it.
                answer[0] = t;
            }
        });
        // Polls for up to 10 s, idling the main looper so the callback can run; on timeout null is
        // returned.
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Zone) answer[0];
    }
}
