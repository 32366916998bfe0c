package dk.garlarex.mobilbillet.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.home.settings.ChangePasswordDialogActivity;
import dk.garlarex.mobilbillet.model.CustomerEditModel;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.GenericResponse;
import dk.garlarex.mobilbillet.remote.IFetchersFactory;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.remote.authentication.TokenRequest;
import dk.garlarex.mobilbillet.remote.authentication.UserToken;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.rating.RatingController;
import dk.garlarex.mobilbillet.utils.rxmini.android.SingleObjectStorage;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The logged-in user: token, login details (kept to renew the token), profile and the password
 * states. Results reach the callbacks on the main thread. The network client is only reached when
 * a call starts, so the manager can be built before the client exists.
 */
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();
    private static final String PROFILE_KEY = "key.account_profile";
    private static final String TOKEN_KEY = "key.account_token";
    private static final String CREDENTIALS_KEY = "key.account_credentials";
    private static final String PASSWORD_CHANGE_PREFERENCES = "account_password_change";

    private final Context context;
    private final RatingController ratingController;
    private final SingleObjectStorage<CustomerModel> profileStorage;
    private final SingleObjectStorage<UserToken> tokenStorage;
    private final SingleObjectStorage<TokenRequest> credentialsStorage;
    private final SharedPreferences passwordChangePreferences;
    private boolean passwordForgotten;

    public AccountManager(Context context, RatingController ratingController) {
        // The application context is held, so keeping the manager does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.ratingController = ratingController;
        profileStorage = new SingleObjectStorage<>(context, PROFILE_KEY, CustomerModel.class, null);
        tokenStorage = new SingleObjectStorage<>(context, TOKEN_KEY, UserToken.class, null);
        credentialsStorage = new SingleObjectStorage<>(context, CREDENTIALS_KEY, TokenRequest.class, null);
        passwordChangePreferences = context.getSharedPreferences(PASSWORD_CHANGE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Logs in and fetches the profile; the result is true once both are kept. A login the server
     * answers without a token gives false.
     */
    public void login(String phoneNumber, String countryCode, String password, final ResultCallback<Result> callback) {
        final TokenRequest credentials = new TokenRequest(phoneNumber, countryCode, password);
        NetworkClient.get(context).getAuthenticationAPI().requestTokenPassword(credentials).enqueue(new Callback<UserToken>() {
            @Override
            public void onResponse(Call<UserToken> call, Response<UserToken> response) {
                // A non-success answer carries the server error; a success without a correct token
                // is a plain false.
                if (!response.isSuccess()) {
                    callback.onResult(new Result(NetworkingError.from(response)));
                } else if (response.body() == null || !response.body().isCorrect()) {
                    callback.onResult(new Result(false));
                } else {
                    // The token and login details are stored before the profile fetch; if that
                    // fetch fails, logoutImmediate drops them again.
                    tokenStorage.put(response.body());
                    credentialsStorage.put(credentials);
                    updateAccount(new ResultCallback<Result>() {
                        @Override
                        public void onResult(Result result) {
                            if (result.isSuccess()) {
                                // The rating prompt is counted from the first login.
                                ratingController.setRatingTime();
                            } else {
                                // A login whose profile cannot be fetched is undone, so isLoggedIn
                                // is false again and no profile is kept.
                                logoutImmediate();
                            }
                            callback.onResult(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UserToken> call, Throwable t) {
                callback.onResult(new Result(NetworkingError.from(t)));
            }
        });
    }

    /**
     * Creates the customer and then logs in with the phone number and password of the request.
     */
    public void createAccount(final CreateCustomerRequest request, final ResultCallback<Result> callback) {
        NetworkClient.get(context).getUnAuthorizedAPI().createCustomerLocal(request).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccess()) {
                    // The same callback is passed on, so the caller gets the login's result rather
                    // than a separate result for the creation.
                    login(request.phoneNumber, request.countryCode, request.password, callback);
                } else {
                    callback.onResult(new Result(NetworkingError.from(response)));
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                callback.onResult(new Result(NetworkingError.from(t)));
            }
        });
    }

    /**
     * Fetches the profile again and keeps it; subscribers of the profile storage hear of it.
     */
    public void updateAccount(final ResultCallback<Result> callback) {
        NetworkClient.get(context).getGarlarexAPI().getCustomer().enqueue(new Callback<CustomerModel>() {
            @Override
            public void onResponse(Call<CustomerModel> call, Response<CustomerModel> response) {
                if (!response.isSuccess()) {
                    callback.onResult(new Result(NetworkingError.from(response)));
                } else if (response.body() == null) {
                    callback.onResult(new Result(false));
                } else {
                    // Storing the profile notifies its subscribers, such as the password change
                    // dialog.
                    profileStorage.put(response.body());
                    callback.onResult(new Result(true));
                }
            }

            @Override
            public void onFailure(Call<CustomerModel> call, Throwable t) {
                callback.onResult(new Result(NetworkingError.from(t)));
            }
        });
    }

    /**
     * Saves the edited profile on the server, then fetches the profile again.
     */
    public void editAccount(CustomerEditModel customerEditModel, final ResultCallback<Result> callback) {
        NetworkClient.get(context).getGarlarexAPI().editCustomer(customerEditModel).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccess()) {
                    updateAccount(callback);
                } else {
                    callback.onResult(new Result(NetworkingError.from(response)));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onResult(new Result(NetworkingError.from(t)));
            }
        });
    }

    public CustomerModel getProfile() {
        return profileStorage.get();
    }

    /**
     * Subscribers get the profile at once and every change; null after logout.
     */
    public SingleObjectStorage<CustomerModel> getProfileStorage() {
        return profileStorage;
    }

    public boolean isLoggedIn() {
        // Logged in means a token is kept, whether or not a profile is.
        return getToken() != null;
    }

    public UserToken getToken() {
        return tokenStorage.get();
    }

    /**
     * Logs in again with the kept login details; blocks, so it runs on a network thread (the
     * token authenticator). Null when that fails.
     */
    public UserToken reNewToken() {
        // The details are null before the first login and after logout, and then there is nothing
        // to log in again with.
        TokenRequest credentials = credentialsStorage.get();
        if (credentials != null) {
            try {
                // execute blocks the calling thread, unlike the enqueue calls elsewhere in this
                // class.
                Response<UserToken> response = NetworkClient.get(context).getAuthenticationAPI().requestTokenPassword(credentials).execute();
                if (response.isSuccess() && response.body() != null && response.body().isCorrect()) {
                    // Only the token is replaced; the kept login details stay as they were.
                    tokenStorage.put(response.body());
                    return response.body();
                }
            } catch (IOException e) {
                AppLog.error(TAG, "Could not renew the token", e);
            }
        }
        return null;
    }

    /**
     * Logs out on the main thread; for callers on other threads, such as the token authenticator.
     */
    public void logout() {
        // The storage changes and the profile subscribers' calls then happen on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logoutImmediate();
            }
        });
    }

    /**
     * Drops the token, the login details, the user's cached tickets and favourites and the
     * profile; profile subscribers get null.
     */
    public void logoutImmediate() {
        tokenStorage.remove();
        credentialsStorage.remove();
        IFetchersFactory fetchersFactory = MBApp.get().getFetchersFactory();
        fetchersFactory.getTicketInventoryFetcher().clearCache();
        fetchersFactory.getFavoriteInventoryFetcher().clearCache();
        // The profile goes last, so subscribers that react to null find the token, login details
        // and caches already gone.
        profileStorage.put(null);
    }

    public boolean isPasswordForgotten() {
        return passwordForgotten;
    }

    public void setPasswordForgotState(boolean passwordForgotten) {
        // This flag is held in memory only, so it resets when the process ends.
        this.passwordForgotten = passwordForgotten;
    }

    /**
     * Marks the phone number as logging in with a temporary password that must be changed.
     */
    public void setPasswordChangeNeeded(String phoneNumber, boolean passwordChangeNeeded) {
        // Keyed by phone number, so the mark survives logout and applies only to logins with that
        // number.
        passwordChangePreferences.edit().putBoolean(phoneNumber, passwordChangeNeeded).apply();
    }

    /**
     * True when the logged-in user's phone number is marked for a password change.
     */
    public boolean isPasswordChangeNeeded() {
        CustomerModel profile = getProfile();
        // Without a profile there is no phone number to look up, so the answer is false.
        return profile != null && passwordChangePreferences.getBoolean(profile.getPhoneNumber(), false);
    }

    /**
     * Shows the password change dialog whenever a logged-in profile arrives, at once included,
     * while a change is needed; until the subscription is unsubscribed.
     */
    public static Subscription callPasswordChangeDialog(final Context context) {
        final AccountManager accountManager = MBApp.getAccountManager(context);
        return accountManager.getProfileStorage().subscribe(new Action1<CustomerModel>() {
            @Override
            public void call(CustomerModel customerModel) {
                // The null sent after logout never opens the dialog.
                if (customerModel != null && accountManager.isPasswordChangeNeeded()) {
                    ChangePasswordDialogActivity.show(context, true);
                }
            }
        });
    }

    /**
     * The outcome of a call: get() gives true or false, or throws the server or network error.
     */
    public static class Result {

        private final boolean success;
        private final GeneralException exception;

        Result(boolean success) {
            this.success = success;
            this.exception = null;
        }

        Result(NetworkingError networkingError) {
            // An error result never counts as a success; get() throws the error instead of
            // returning false.
            this.success = false;
            this.exception = new GeneralException(networkingError);
        }

        public boolean get() throws GeneralException {
            if (exception != null) {
                throw exception;
            }
            return success;
        }

        /**
         * Ignores the error, so both a plain false and an error give false here.
         */
        boolean isSuccess() {
            return success;
        }
    }

    public static class GeneralException extends Exception {

        public final NetworkingError networkingError;

        GeneralException(NetworkingError networkingError) {
            // The error's enum name becomes the exception message.
            super(networkingError.name());
            this.networkingError = networkingError;
        }
    }
}
