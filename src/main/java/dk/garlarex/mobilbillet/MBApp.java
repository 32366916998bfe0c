/*
 * Application singleton that builds the app-wide services at startup and hands them out through
 * static getters. onCreate sets the instance, opens Realm, and creates the shared preferences and
 * the controllers that read from them. It then fixes the locale and time zone, initializes
 * networking, and starts background refreshes (text pages, day code, season ticket data, the first
 * product list, the user account). It also tracks whether the app went to the background, using a
 * timer that activities start on pause and stop on resume. Time verification results and push
 * messages are routed to listeners that activities register.
 */
package dk.garlarex.mobilbillet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.messaging.DeviceRegistrationConfig;
import dk.garlarex.mobilbillet.messaging.MessagingTokenController;
import dk.garlarex.mobilbillet.messaging.MessagingTokenSender;
import dk.garlarex.mobilbillet.messaging.PushMessage;
import dk.garlarex.mobilbillet.messaging.PushMessageListener;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.PlatformRequest;
import dk.garlarex.mobilbillet.model.SeasonIdTypesModel;
import dk.garlarex.mobilbillet.model.SeasonOrderInfo;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.payments.MobilePayUtil;
import dk.garlarex.mobilbillet.remote.DayCodeController;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.FetchersFactoryImpl;
import dk.garlarex.mobilbillet.remote.IFetcher;
import dk.garlarex.mobilbillet.remote.IFetchersFactory;
import dk.garlarex.mobilbillet.remote.MessageSendApi;
import dk.garlarex.mobilbillet.remote.GarlaRexUnAuthorizedAPI;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.remote.TextPageController;
import dk.garlarex.mobilbillet.remote.TimeCheckManager;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.DeviceUtil;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.TimeVerificationListener;
import dk.garlarex.mobilbillet.utils.date.DateTime;
import dk.garlarex.mobilbillet.utils.date.DefaultDateTime;
import dk.garlarex.mobilbillet.utils.image.DefaultImageLoader;
import dk.garlarex.mobilbillet.utils.image.DefaultImageSendValidator;
import dk.garlarex.mobilbillet.utils.image.ImageLoader;
import dk.garlarex.mobilbillet.utils.image.ImageSendValidator;
import dk.garlarex.mobilbillet.utils.network.DefaultNetworkInfoRetriever;
import dk.garlarex.mobilbillet.utils.network.NetworkInfoRetriever;
import dk.garlarex.mobilbillet.utils.password.requirements.DefaultPasswordRequirementsLoader;
import dk.garlarex.mobilbillet.utils.password.requirements.PasswordRequirementsLoader;
import dk.garlarex.mobilbillet.utils.password.requirements.PasswordRequirementsPrefsRepository;
import dk.garlarex.mobilbillet.utils.password.requirements.PasswordRequirementsRepository;
import dk.garlarex.mobilbillet.utils.rating.DefaultRatingController;
import dk.garlarex.mobilbillet.utils.rating.RatingController;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class MBApp extends AbstractTypeApplication {
    public static final String PREF_BLINK_EVENT_MENU_ITEM = "event_menu_item_blink";
    private static final String TAG = "MBApp";
    private static final String SHARED_PREFERENCES_KEY = "app_preferences";
    /**
     * 3 days in milliseconds: 259,200,000.
     */
    private static final long DAYS_3 = TimeUnit.DAYS.toMillis(3);
    private static final String MB_APP_PREFERENCES = "mb_app_preferecnes";
    /**
     * Applied as the default locale only in live builds; see onCreate.
     */
    public static final Locale defaultLocale = new Locale("da", "DK");
    public static final TimeZone defaultTimeZone = TimeZone.getTimeZone("Europe/Copenhagen");
    private static final String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
    private static MBApp sInstance;
    private static final String TEXT_PAGE_CONTENT_KEY = "key.text_page_content";
    private static final String PREF_INITIAL_EVENT_LIST_FETCH = "event_list_fetched_initial";
    public static final String PREF_IS_PUSH_ENABLED_KEY = "is_push_enabled";
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private final IFetchersFactory fetcherFactory = new FetchersFactoryImpl();
    private DayCodeController dayCodeController;
    private SharedPreferences sharedPreferences;
    private ImageLoader imageLoader;
    private ImageSendValidator imageSendValidator;
    private NetworkInfoRetriever networkInfoRetriever;
    private DeviceIdController deviceIdController;
    private RatingController ratingController;
    private AccountManager accountManager;
    private List<SeasonOrderInfo> seasonOrderInfoList;
    private List<SeasonIdTypesModel> seasonIdTypesModelList;
    /**
     * Written by verifyTime's callback and read directly by other code; false until the first
     * verification result arrives.
     */
    public boolean isVerified;
    /**
     * Not synchronized; entries are added and removed by activities and iterated when a time check
     * completes.
     */
    private List<TimeVerificationListener> timeVerificationListeners = new ArrayList<>();
    private DateTime dateTime;
    private MessagingTokenController tokenController;
    private DeviceRegistrationConfig deviceRegistrationConfig;
    private PushMessageListener pushMessageListener;
    /**
     * Volatile because the timer task sets it on the Timer's thread while activities read it on
     * the main thread. Starts true so the first onResume after launch triggers a time check.
     */
    private volatile boolean wasInBackground = true;
    private PasswordRequirementsLoader passwordRequirementsLoader;
    private volatile Timer activityTransitionTimer;
    private volatile TimerTask activityTransitionTimerTask;

    public static MBApp get() {
        return sInstance;
    }

    /**
     * Read-and-clear: the first caller after a background return gets true, and later callers get
     * false until the timer fires again.
     */
    public boolean wasInBackground() {
        boolean returnValue = wasInBackground;
        wasInBackground = false;
        return returnValue;
    }

    /**
     * A new Timer and task are made on each call. Example: the app is paused and nothing resumes
     * for 2000 ms, so the task sets wasInBackground to true. If another activity resumes after 300
     * ms, stopActivityTransitionTimer cancels the task first.
     */
    public void startActivityTransitionTimer() {
        activityTransitionTimer = new Timer();
        activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                wasInBackground = true;
            }
        };
        activityTransitionTimer.schedule(activityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels both the task and the timer so the timer's thread ends. Clears the flag so a short
     * screen switch does not count as a background return.
     */
    public void stopActivityTransitionTimer() {
        if (activityTransitionTimerTask != null) activityTransitionTimerTask.cancel();
        if (activityTransitionTimer != null) activityTransitionTimer.cancel();
        wasInBackground = false;
    }

    public IFetchersFactory getFetchersFactory() {
        return fetcherFactory;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * One-shot flag: it returns the stored value and then always resets it to false. A true result
     * is seen once, after the initial product fetch in onCreate sets it.
     */
    public boolean needToBlinkEventMenu() {
        boolean result = sharedPreferences.getBoolean(PREF_BLINK_EVENT_MENU_ITEM, false);
        sharedPreferences.edit().putBoolean(PREF_BLINK_EVENT_MENU_ITEM, false).apply();
        return result;
    }

    /**
     * True for the "live" and "store" flavors. With FLAVOR set to "store" in BuildConfig, this
     * build counts as live.
     */
    public boolean isLive() {
        return BuildConfig.FLAVOR.equals("live") || BuildConfig.FLAVOR.equals("store");
    }

    @Override
    public void onCreate() {
        // Set first so that MBApp.get() works for anything called later in startup.
        sInstance = this;

        AppLog.debug(TAG, "onCreate() version = " + BuildConfig.VERSION_NAME + " with " + BuildConfig.FLAVOR);
        super.onCreate();

        // Store data in realm.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(realmConfiguration);

        dayCodeController = new DayCodeController(this, fetcherFactory);

        // Created before the image validator, rating controller and messaging setup, which all
        // read from it.
        sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        imageLoader = new DefaultImageLoader(this);
        imageSendValidator = new DefaultImageSendValidator(sharedPreferences);
        // Must exist before setUpMessaging, which passes it to the token controller.
        dateTime = new DefaultDateTime();
        ratingController = new DefaultRatingController(sharedPreferences, dateTime);
        accountManager = new AccountManager(this, ratingController);
        networkInfoRetriever = new DefaultNetworkInfoRetriever((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));

        deviceIdController = new DeviceIdController(this);

        setUpMessaging();

        // Forces the Danish locale on the app resources in live builds and starts Flurry there
        // only.
        if (isLive()) {
            Resources resources = getResources();
            Locale.setDefault(defaultLocale);
            Configuration config = new Configuration();
            config.locale = defaultLocale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(this, FLURRY_APIKEY);
        }

        // Always applied, regardless of flavor.
        TimeZone.setDefault(defaultTimeZone);

        // Must come before initPasswordRequirementsHelper, which calls NetworkClient.get.
        NetworkClient.initialize(this);
        MobilePayUtil.initialize();

        refreshTextPages();
        dayCodeController.refreshIfActive();

        Configuration configuration = getResources().getConfiguration();
        AppLog.info(getClass().getSimpleName(), DeviceUtil.getDeviceInfo(configuration));

        refreshSeasonTicketInfo();

        // The flag is saved only when the fetch returns at least one product. An empty result or
        // an error leaves it false, so the fetch runs again on the next launch.
        boolean isInitialEventListFetchMade = sharedPreferences.getBoolean(PREF_INITIAL_EVENT_LIST_FETCH, false);
        if (!isInitialEventListFetchMade) {
            fetcherFactory.getFixedPriceProductFetcher().fetch(this, new IFetcher.Listener<FixedPriceProductModel[]>() {
                @Override
                public void onFetchSuccess(FixedPriceProductModel[] results) {
                    AppLog.info(TAG, "FixedPriceProductModel fetched count = " + results.length);
                    if (results.length > 0) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(PREF_INITIAL_EVENT_LIST_FETCH, true);
                        // Arms the one-shot flag that needToBlinkEventMenu reads.
                        editor.putBoolean(PREF_BLINK_EVENT_MENU_ITEM, true);
                        editor.apply();
                    }
                }

                @Override
                public void onFetchError(NetworkingError errorMessage) {
                    if (errorMessage != null) {
                        AppLog.error(TAG, errorMessage.getMessageText(MBApp.this));
                    }
                }
            });
        }

        updateUser();
        // Crashlytics is started near the end of onCreate, so failures in the earlier steps happen
        // before it is registered.
        Fabric.with(this, new Crashlytics());
        AppLog.logUserToCrashlytics(accountManager, configuration);
        initPasswordRequirementsHelper(this);
    }

    private void initPasswordRequirementsHelper(Context context) {
        GarlaRexUnAuthorizedAPI unAuthorizedAPI = NetworkClient.get(context).getUnAuthorizedAPI();
        PasswordRequirementsRepository repo = new PasswordRequirementsPrefsRepository(context);
        passwordRequirementsLoader = new DefaultPasswordRequirementsLoader(unAuthorizedAPI, repo);
    }

    /**
     * The token is resent at startup only when it was sent before and the controller no longer
     * considers it valid. A successful response marks it as sent again. A failure is only logged,
     * so the same condition triggers another attempt on the next launch.
     */
    private void setUpMessaging() {
        setUpDeviceRegistrationConfig();
        tokenController = new MessagingTokenController(sharedPreferences, dateTime);
        if (tokenController.isTokenSent() && !tokenController.isTokenValid()) {

            MessageSendApi api = NetworkClient.get(this).getMessageSendApi();
            MessagingTokenSender sender = new MessagingTokenSender(api);
            sender.setDeviceRegistrationConfig(deviceRegistrationConfig);
            sender.send(tokenController.getToken(),
                    new Action1<Response<Void>>() {
                        @Override
                        public void call(Response<Void> response) {
                            if (response.isSuccess()) {
                                tokenController.setTokenSent();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            NetworkingError error = NetworkingError.from(throwable);
                            AppLog.debug(TAG, error.getMessageText(MBApp.this));
                        }
                    });
        }

    }

    /**
     * Uses its own DeviceIdController instance, separate from the deviceIdController field. Called
     * from setUpMessaging, which runs before onCreate changes the default locale, so non-live
     * builds take the language from the system locale.
     */
    private void setUpDeviceRegistrationConfig() {
        deviceRegistrationConfig = new DeviceRegistrationConfig(new DeviceIdController(this));
        String currentLanguage = Locale.getDefault().getLanguage();
        // "Danish" for every live build, or when the current default language is "da"; otherwise
        // "English".
        if (isLive() || currentLanguage.equals(new Locale("da").getLanguage())) {
            deviceRegistrationConfig.setLanguage("Danish");
        } else {
            deviceRegistrationConfig.setLanguage("English");
        }
        // Push is treated as enabled when the preference has never been written.
        boolean isPushEnabled = getSharedPreferences().getBoolean(PREF_IS_PUSH_ENABLED_KEY, true);
        deviceRegistrationConfig.setPushEnabled(isPushEnabled);
    }

    /**
     * Starts two independent lookups, and each callback replaces its list when it arrives. Until
     * then the getters return whatever was stored before, which is null right after launch.
     */
    public void refreshSeasonTicketInfo() {

        TicketHelper.getSeasonTicketValidationInfo(new Action1<List<SeasonIdTypesModel>>() {
            @Override
            public void call(List<SeasonIdTypesModel> seasonIdTypesModels) {
                seasonIdTypesModelList = seasonIdTypesModels;
            }
        });

        TicketHelper.getSeasonTicketOrderInfo(new Action1<List<SeasonOrderInfo>>() {
            @Override
            public void call(List<SeasonOrderInfo> seasonOrderInfos) {
                seasonOrderInfoList = seasonOrderInfos;
            }
        });
    }

    /**
     * A key that was never stored reads as 0, so the first check always refreshes. Example: a last
     * refresh 4 days ago gives 345,600,000 ms, which is more than DAYS_3 (259,200,000), so the
     * result is true.
     */
    private boolean shouldRefresh(String key) {
        return System.currentTimeMillis() - lastRefreshTime(key) > DAYS_3;
    }

    /**
     * Timestamps go to a separate preferences file, not the app_preferences file held in
     * sharedPreferences.
     */
    private void refreshed(String key) {
        SharedPreferences preferences = getSharedPreferences(MB_APP_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    private long lastRefreshTime(final String key) {
        SharedPreferences preferences = getSharedPreferences(MB_APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);
    }

    /**
     * Fetches text pages at most once every 3 days. The timestamp is written only when a
     * successful response with a body is stored. Failures and empty bodies are ignored, so the
     * next launch tries again.
     */
    private void refreshTextPages() {

        if (shouldRefresh(TEXT_PAGE_CONTENT_KEY)) {
            final TextPageController controller = new TextPageController(this);

            NetworkClient networkClient = NetworkClient.get(this);
            networkClient.getUnAuthorizedAPI().getTextPages(new PlatformRequest()).enqueue(new Callback<TextPage[]>() {
                @Override
                public void onResponse(Call<TextPage[]> call, Response<TextPage[]> response) {
                    if (response.isSuccess() && response.body() != null) {
                        controller.putTextPageContent(response.body());
                        refreshed(TEXT_PAGE_CONTENT_KEY);
                    }
                }

                @Override
                public void onFailure(Call<TextPage[]> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Refreshes the logged-in account in the background; the result is discarded.
     */
    private void updateUser() {
        if (accountManager.isLoggedIn()) {
            accountManager.updateAccount(new ResultCallback<AccountManager.Result>() {
                @Override
                public void onResult(AccountManager.Result result) {
                }
            });
        }
    }

    /**
     * Stores the result on the singleton before notifying every registered listener with it. The
     * listeners are called on whatever thread TimeCheckManager delivers the result on.
     */
    public final void verifyTime() {
        TimeCheckManager.verifyTime(new Action1<Boolean>() {
            @Override
            public void call(Boolean isVerified) {
                MBApp.get().isVerified = isVerified;
                for (TimeVerificationListener listener : timeVerificationListeners) {
                    listener.onVerificationChanged(isVerified);
                }
            }
        });
    }

    public void registerTimeVerificationListener(TimeVerificationListener listener) {
        timeVerificationListeners.add(listener);
    }

    public void unregisterTimeVerificationListener(TimeVerificationListener listener) {
        timeVerificationListeners.remove(listener);
    }

    /**
     * There is only one slot, so the last registration replaces any earlier one.
     */
    public void registerPushMessageListener(PushMessageListener pushMessageListener) {
        this.pushMessageListener = pushMessageListener;
    }

    /**
     * When no listener is registered, for example between one screen's onPause and the next
     * screen's onResume, the message is dropped.
     */
    public void showMessage(PushMessage message) {
        if (pushMessageListener != null) {
            pushMessageListener.showMessage(message);
        }
    }

    /**
     * Clears the slot no matter which listener set it.
     */
    public void unregisterPushMessageListener() {
        this.pushMessageListener = null;
    }

    public List<SeasonIdTypesModel> getSeasonIdTypesModelList() {
        return seasonIdTypesModelList;
    }

    public List<SeasonOrderInfo> getSeasonOrderInfoList() {
        return seasonOrderInfoList;
    }

    /**
     * Each static getter reads its field through the application context. The fields are null
     * until onCreate has created them.
     */
    public static ImageLoader getImageLoader(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).imageLoader;
    }

    public static ImageSendValidator getImageSendValidator(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).imageSendValidator;
    }

    public static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).sharedPreferences;
    }

    public static AccountManager getAccountManager(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).accountManager;
    }

    public static NetworkInfoRetriever getNetworkInfoRetriever(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).networkInfoRetriever;
    }

    public static RatingController getRatingController(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).ratingController;
    }

    public static DayCodeController getDayCodeController(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).dayCodeController;
    }

    public static DeviceRegistrationConfig getDeviceRegistrationConfig(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).deviceRegistrationConfig;
    }

    public static MessagingTokenController getTokenController(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).tokenController;
    }

    public static DeviceIdController getDeviceIdController(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).deviceIdController;
    }

    public static PasswordRequirementsLoader getPasswordRequirementsHelper(@NonNull Context context) {
        return ((MBApp) context.getApplicationContext()).passwordRequirementsLoader;
    }
}
