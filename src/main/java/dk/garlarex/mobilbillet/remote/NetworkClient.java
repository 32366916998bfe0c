/*
 * Builds eight Retrofit services once against a single base URL and hands them out through a
 * process-wide singleton. Four OkHttp clients differ in timeouts and interceptors. A bare client
 * serves the status and device-id calls, and two unauthenticated clients add device-id, metadata
 * and availability interceptors. An authorized client adds the TokenAuthenticator on top of these.
 * Three of the clients share one dispatcher. Callers must run initialize or get(Context) before
 * get(), or get() throws.
 */
package dk.garlarex.mobilbillet.remote;

import android.content.Context;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.remote.authentication.AuthenticationAPI;
import dk.garlarex.mobilbillet.remote.authentication.TokenAuthenticator;
import dk.garlarex.mobilbillet.remote.location.LocationApi;
import dk.garlarex.mobilbillet.remote.location.LocationController;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class NetworkClient implements okhttp3.logging.HttpLoggingInterceptor.Logger {

    private static final String TAG = NetworkClient.class.getSimpleName();

    /**
     * A JVM system property named mobilbillet.api overrides the build-time endpoint; it is read
     * once, when the class loads.
     */
    private static final String GARLAREX_BASE_URL = System.getProperty("mobilbillet.api", BuildConfig.API_ENDPOINT);

    /**
     * It holds the same value as GARLAREX_BASE_URL, so every service built below targets the same
     * host.
     */
    private static final String ENDPOINT_URL = GARLAREX_BASE_URL;


    /**
     * Each timeout is applied separately to connect, read and write. The time-check client uses
     * the 60-second value and all other clients use 30 seconds.
     */
    private static final int TIMEOUT_SEC = 30;
    private static final int TIMEOUT_LONG_SEC = 60;

    /**
     * Written only inside the synchronized initialize, so at most one instance is ever built.
     */
    private static NetworkClient sInstance;

    private final GarlarexAPI garlarexAPI;
    private final GarlaRexUnAuthorizedAPI unAuthorizedAPI;
    private final GarlaRexVerificationAPI verificationAPI;
    private final GarlaRexUnAuthorizedTimeCheckAPI unAuthorizedTimeCheckAPI;

    private final LocationController locationsController;
    private final AuthenticationAPI authenticationAPI;
    private final MessageSendApi messageSendApi;
    private final ZoneDistanceAPI zonesDistanceAPI;

    public NetworkClient(Context context) {
        // This dispatcher is shared by three clients, so their enqueued calls together run on at
        // most 3 threads at once. The bare client below keeps OkHttp's default dispatcher.
        Dispatcher serviceDispatcher = new Dispatcher(Executors.newFixedThreadPool(3));

        // The BODY level logs headers and full bodies through log() below. As a network
        // interceptor it runs after the application interceptors, so the headers they add show up
        // in the log.
        HttpLoggingInterceptor httpLoggingInterceptor =
                new HttpLoggingInterceptor(this).setLevel(HttpLoggingInterceptor.Level.BODY);

        // Only verificationAPI uses this client. Its requests get the metadata headers but skip
        // the device-id and availability interceptors.
        OkHttpClient unAuthorizedClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .addInterceptor(new MetaDataInterceptor())
                .addNetworkInterceptor(httpLoggingInterceptor)
                .build();

        // Application interceptors run in the order they are added: device id, then metadata, then
        // the availability check.
        OkHttpClient unAuthorizedClientDispatcher = new OkHttpClient.Builder()
                .dispatcher(serviceDispatcher)
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .addNetworkInterceptor(httpLoggingInterceptor)
                .addInterceptor(new DeviceIdInterceptor(new DeviceIdController(context)))
                .addInterceptor(new MetaDataInterceptor())
                .addInterceptor(new APIAvailabilityCheckInterceptor())
                .build();

        // This client matches the one above except for the 60-second timeouts, and only the
        // time-check service uses it.
        OkHttpClient unAuthorizedClientTimeCheckDispatcher = new OkHttpClient.Builder()
                .dispatcher(serviceDispatcher)
                .connectTimeout(TIMEOUT_LONG_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_LONG_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_LONG_SEC, TimeUnit.SECONDS)
                .addNetworkInterceptor(httpLoggingInterceptor)
                .addInterceptor(new DeviceIdInterceptor(new DeviceIdController(context)))
                .addInterceptor(new MetaDataInterceptor())
                .addInterceptor(new APIAvailabilityCheckInterceptor())
                .build();

        AccountManager accountManager = MBApp.getAccountManager(context);

        // One instance serves two roles. As the authenticator, OkHttp consults it on 401
        // responses; as an interceptor, it is added last, so it sees each request after the other
        // application interceptors.
        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(accountManager);

        // The interceptor order here differs from the unauthenticated clients: device id, then
        // availability check, then metadata, then the token interceptor.
        OkHttpClient authorizedClient = new OkHttpClient.Builder()
                .dispatcher(serviceDispatcher)
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .addInterceptor(new DeviceIdInterceptor(new DeviceIdController(context)))
                .addNetworkInterceptor(httpLoggingInterceptor)
                .addInterceptor(new APIAvailabilityCheckInterceptor())
                .addInterceptor(new MetaDataInterceptor())
                .authenticator(tokenAuthenticator)
                .addInterceptor(tokenAuthenticator)
                .build();

        verificationAPI = new Retrofit.Builder()
                .baseUrl(GARLAREX_BASE_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(unAuthorizedClient)
                .build()
                .create(GarlaRexVerificationAPI.class);

        LocationApi locationsApi = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(unAuthorizedClientDispatcher)
                .build()
                .create(LocationApi.class);

        authenticationAPI = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(unAuthorizedClientDispatcher)
                .build()
                .create(AuthenticationAPI.class);

        unAuthorizedAPI = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(unAuthorizedClientDispatcher)
                .build()
                .create(GarlaRexUnAuthorizedAPI.class);

        unAuthorizedTimeCheckAPI = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(unAuthorizedClientTimeCheckDispatcher)
                .build()
                .create(GarlaRexUnAuthorizedTimeCheckAPI.class);

        // Only the controller is kept as a field; the raw LocationApi is reached through it.
        locationsController = new LocationController(locationsApi);

        garlarexAPI = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(authorizedClient)
                .build()
                .create(GarlarexAPI.class);

        messageSendApi = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ModelsUtils.getGsonConverterFactory())
                .client(authorizedClient)
                .build()
                .create(MessageSendApi.class);

        // This service uses the scalars converter instead of Gson, so its calls exchange plain
        // strings or primitives rather than JSON models.
        zonesDistanceAPI = new Retrofit.Builder()
                .baseUrl(ENDPOINT_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(authorizedClient)
                .build()
                .create(ZoneDistanceAPI.class);
    }

    /**
     * The unsynchronized null check only skips locking once the client exists. initialize repeats
     * the check under the class lock, so two threads racing here still create one client.
     */
    public static NetworkClient get(Context context) {
        if (sInstance == null) {
            initialize(context);
        }

        return sInstance;
    }

    /**
     * Throws IllegalStateException when no initialize call has run yet, and checks under the same
     * class lock that initialize uses.
     */
    public static NetworkClient get() {
        synchronized (NetworkClient.class) {
            if (sInstance == null) {
                throw new IllegalStateException("Trying to get Network client while it is not initialized yet.");
            }
        }

        return sInstance;
    }

    /**
     * The application context is stored instead of the given one, so the singleton holds no
     * Activity. Once an instance exists, later calls ignore their context argument.
     */
    public static synchronized NetworkClient initialize(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkClient(context.getApplicationContext());
        }

        return sInstance;
    }

    public LocationController getLocationsController() {
        return locationsController;
    }

    public GarlaRexVerificationAPI getVerificationAPI() {
        return verificationAPI;
    }

    public AuthenticationAPI getAuthenticationAPI() {
        return authenticationAPI;
    }

    /**
     * Sink for the HTTP logging interceptor; each logged line goes to AppLog.debug under this
     * class's tag.
     */
    @Override
    public void log(String message) {
        AppLog.debug(TAG, message);
    }

    public GarlarexAPI getGarlarexAPI() {
        return garlarexAPI;
    }

    public MessageSendApi getMessageSendApi() {
        return messageSendApi;
    }

    public GarlaRexUnAuthorizedAPI getUnAuthorizedAPI() {
        return unAuthorizedAPI;
    }

    public GarlaRexUnAuthorizedTimeCheckAPI getUnAuthorizedTimeCheckAPI() {
        return unAuthorizedTimeCheckAPI;
    }

    public ZoneDistanceAPI getZonesDistanceAPI() {
        return zonesDistanceAPI;
    }
}
