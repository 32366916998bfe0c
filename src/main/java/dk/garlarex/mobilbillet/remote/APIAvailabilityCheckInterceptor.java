package dk.garlarex.mobilbillet.remote;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.model.ApiStatus;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import rx.functions.Action1;

/**
 * Asks the server for its status before each request and hands the status, on the main thread, to
 * the listener of the activity in front. The request goes out whatever the status says.
 */
public class APIAvailabilityCheckInterceptor implements Interceptor {

    private static final String TAG = APIAvailabilityCheckInterceptor.class.getSimpleName();

    /**
     * Only one listener is held; setting replaces the previous one.
     */
    private static volatile Action1<ApiStatus> statusListener;

    public static void setStatusListener(@Nullable Action1<ApiStatus> listener) {
        statusListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            // A blocking call on the request's own thread: every request waits for this extra
            // round trip first.
            retrofit2.Response<ApiStatus> response = NetworkClient.get().getVerificationAPI().status().execute();
            if (response.isSuccess() && response.body() != null) {
                notifyListener(response.body());
            }
        } catch (IOException e) {
            AppLog.error(TAG, "Could not get the API status", e);
        }
        return chain.proceed(chain.request());
    }

    private static void notifyListener(final ApiStatus status) {
        // Listeners are called on the main thread, whatever thread the request runs on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once, so clearing the listener between the check and the call cannot cause
                // a NullPointerException.
                Action1<ApiStatus> listener = statusListener;
                if (listener != null) {
                    listener.call(status);
                }
            }
        });
    }
}
