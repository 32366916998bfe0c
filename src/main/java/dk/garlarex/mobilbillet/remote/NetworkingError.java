/*
 * Maps failed Retrofit calls to a fixed set of error kinds, each paired with a string resource for
 * the user-facing message. from(Response) decides by status code first. Otherwise it matches the
 * JSON error body's error field, then its errorType field, against constant names, ignoring case.
 * from(Throwable) maps every throwable to IOException. showToUser displays the message in an error
 * Snackbar, and getMessageText returns it as text.
 */
package dk.garlarex.mobilbillet.remote;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public enum NetworkingError {

    IOException(R.string.error_http_404),
    HTTP_401(R.string.error_http_401),
    HTTP_404(R.string.error_http_404),
    Unknown(R.string.error_server_unknown),
    ServiceUnavailable(R.string.error_server_service_unavailable),
    UsernameAlreadyTaken(R.string.uierror_login_create_acc_error_mobile_number_not_valid),
    /**
     * A value of -1 means no message. showToUser then shows nothing, and getMessageText falls back
     * to Unknown's text.
     */
    ExternalUserDataUnavailable(-1),
    UnknownExternalAccessToken(-1),
    OrderNotFound(R.string.error_server_order_not_found),
    ProductNotFound(R.string.error_server_product_not_found),
    invalid_grant(R.string.error_server_grant_type),
    InvalidZoneNumber(R.string.error_server_invalid_zone_number),
    ZoneNotFound(R.string.error_server_invalid_zone_number),
    ;

    public static final String EXTRA_KEY = "NetworkingError_Key";
    private static final String STAGING_FLAVOR = "staging";
    public final int stringId;

    NetworkingError(int stringId) {
        this.stringId = stringId;
    }

    public void showToUser(View parentView) {
        // The message appears only when it has a resource id and the view is non-null and
        // attached, so calls made after the view has detached are dropped.
        if (stringId > 0 && parentView != null && ViewCompat.isAttachedToWindow(parentView)) {
            SnackbarHelper.showError(parentView, parentView.getResources().getString(stringId));
        }
    }

    public void showToUser(View parentView, Snackbar.Callback callback) {
        if (stringId > 0 && parentView != null && ViewCompat.isAttachedToWindow(parentView)) {
            SnackbarHelper.showError(parentView, parentView.getResources().getString(stringId), callback);
        }
    }

    /**
     * The status code is checked first: 401 gives HTTP_401, 408 or 504 gives HTTP_404, and 422
     * gives invalid_grant. A missing error body gives HTTP_404. As an example, the body
     * {"error":"OrderNotFound"} returns OrderNotFound.
     */
    public static NetworkingError from(Response resp) {
        NetworkingError error;
        if (resp.code() == 401) {
            error = HTTP_401;
        } else if (resp.code() == 408 || resp.code() == 504) {  //408 for client error 504 for server error
            error = HTTP_404;
        } else if (resp.code() == 422) {
            error = invalid_grant;
        } else if (resp.errorBody() == null) {
            error = HTTP_404;
        } else {
            String errorResponse = null;
            try {
                // An OkHttp response body can be read only once, so the string is kept and reused
                // for both JSON parses.
                errorResponse = resp.errorBody().string();

                Crashlytics.log(errorResponse);
                String responseError = new JSONObject(errorResponse).getString("error");
                for (NetworkingError networkingError : NetworkingError.values()) {
                    if (networkingError.name()
                            .toLowerCase(Locale.US)
                            .equals(responseError.toLowerCase(Locale.US))) return networkingError;
                }

                // Reached only when an error field exists but matches no name; a missing error key
                // throws JSONException first and lands in the catch.
                String responseErrorType = new JSONObject(errorResponse).getString("errorType");
                for (NetworkingError networkingError : NetworkingError.values()) {
                    if (networkingError.name()
                            .toLowerCase(Locale.US)
                            .equals(responseErrorType.toLowerCase(Locale.US)))
                        return networkingError;
                }

                // When neither field matches, the failure is logged to Crashlytics, and also to
                // file in the staging flavor, before Unknown is returned.
                Exception e = new RuntimeException("unknown error response = "
                        + errorResponse);
                AppLog.logToCrashlytics(e);
                if (STAGING_FLAVOR.equals(BuildConfig.FLAVOR)) {
                    AppLog.logToFile(e);
                }
                error = Unknown;
            } catch (IOException | JSONException e) {
                // errorResponse is still null here when reading the body failed, so the logged
                // text shows null.
                Exception ex = new IllegalStateException("Failed to parse server respone = ["
                        + errorResponse + "]", e);
                AppLog.logToCrashlytics(ex);
                if (STAGING_FLAVOR.equals(BuildConfig.FLAVOR)) {
                    AppLog.logToFile(ex);
                }
                error = Unknown;
            }
        }

        return error;
    }

    public static NetworkingError from(Throwable t) {
        // Only throwables that are not IOException are logged to Crashlytics; all of them map to
        // the same constant.
        if (!(t instanceof IOException)) AppLog.logToCrashlytics(t);
        return IOException;
    }

    public String getMessageText(Context context) {
        // Constants holding -1 fall back to Unknown's message, so this never passes a negative id
        // to getString.
        return context.getString(stringId > 0 ? stringId : Unknown.stringId);
    }
}
