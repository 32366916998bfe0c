package dk.garlarex.mobilbillet.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.remote.authentication.AuthenticationAPI;
import dk.garlarex.mobilbillet.remote.authentication.TokenRequest;
import dk.garlarex.mobilbillet.remote.authentication.UserToken;
import dk.garlarex.mobilbillet.remote.location.LocationApi;
import dk.garlarex.mobilbillet.remote.location.LocationResponse;
import dk.garlarex.ticketserver.TicketServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The app's remote APIs reach the ticket server stand-in through the base-URL setting
 * (mobilbillet.api), built the way NetworkClient builds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkClientServerTest {

    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        TicketServer.shared();
        baseUrl = System.getProperty("mobilbillet.api");
    }

    @Test
    public void searchedStopsAndTheirZoneDistanceComeFromTheServer() throws Exception {
        LocationApi locationApi = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory()).build().create(LocationApi.class);
        ZoneDistanceAPI zoneDistanceAPI = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create()).build().create(ZoneDistanceAPI.class);

        List<LocationResponse> from = locationApi.getLocation("centrum st").execute().body();
        List<LocationResponse> to = locationApi.getLocation("ENGBY").execute().body();
        assertEquals(1, from.size());
        assertEquals(new Zone("Engby Mark", "108", "4308"), Zone.from(to.get(0)));

        assertEquals(Integer.valueOf(5), zoneDistanceAPI.zoneDistance(from.get(0).getZone(), to.get(0).getZone()).execute().body());
        assertEquals(Integer.valueOf(9), zoneDistanceAPI.zoneDistance(from.get(0).getZone(), "4307", to.get(0).getZone()).execute().body());
    }

    @Test
    public void aNewCustomerGetsATokenOnlyForTheirOwnPassword() throws Exception {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory()).build();
        CreateCustomerRequest request = new CreateCustomerRequest();
        request.phoneNumber = "20304050";
        request.countryCode = "45";
        request.password = "hemmelig";
        request.name = "Ane Jensen";
        assertTrue(retrofit.create(GarlaRexUnAuthorizedAPI.class).createCustomerLocal(request).execute().isSuccess());

        AuthenticationAPI authenticationAPI = retrofit.create(AuthenticationAPI.class);
        UserToken token = authenticationAPI.requestTokenPassword(new TokenRequest("20304050", "45", "hemmelig")).execute().body();
        assertTrue(token.isCorrect());
        Response<UserToken> wrong = authenticationAPI.requestTokenPassword(new TokenRequest("20304050", "45", "forkert")).execute();
        assertEquals(422, wrong.code());
    }
}
