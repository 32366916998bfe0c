/*
 * Persists the push token and the time it was last sent in shared preferences. It answers whether
 * the token was sent and whether that send is still within a week. Time comes from the injected
 * DateTime.
 */
package dk.garlarex.mobilbillet.messaging;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import dk.garlarex.mobilbillet.utils.date.DateTime;

public class MessagingTokenController
{
    public static final String KEY_PUSH_TOKEN           = "key.push_token";
    public static final String KEY_PUSH_TOKEN_SENT_TIME = "key.push_token_sent_time";

    /**
     * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms.
     */
    public static final long TOKEN_VALID_TIME = 1000L * 60 * 60 * 24 * 7; // One week

    private final SharedPreferences preferences;
    /**
     * One editor is taken in the constructor and reused; every write ends in apply, which writes
     * asynchronously.
     */
    private final SharedPreferences.Editor editor;
    private final DateTime dateTime;

    @SuppressLint("CommitPrefEdits")
    public MessagingTokenController(@NonNull SharedPreferences preferences, @NonNull DateTime dateTime)
    {
        this.preferences = preferences;
        this.dateTime = dateTime;

        editor = preferences.edit();
    }

    public void putToken(String token)
    {
        editor.putString(KEY_PUSH_TOKEN, token).apply();
    }

    @NonNull
    public String getToken()
    {
        // Returns an empty string when no token has been stored.
        return preferences.getString(KEY_PUSH_TOKEN, "");
    }

    public void setTokenSent()
    {
        editor.putLong(KEY_PUSH_TOKEN_SENT_TIME, dateTime.currentTimeMillis()).apply();
    }

    public boolean isTokenSent()
    {
        // A stored time of 0, the default, means no send has been recorded.
        return preferences.getLong(KEY_PUSH_TOKEN_SENT_TIME, 0L) != 0L;
    }

    public boolean isTokenValid()
    {
        long tokenSent = preferences.getLong(KEY_PUSH_TOKEN_SENT_TIME, 0L);
        long now = dateTime.currentTimeMillis();

        // Example: sent at 1,000,000 ms and checked 604,799,999 ms later gives true, and one
        // millisecond later gives false. With no send recorded, tokenSent is 0 and the result is
        // false for any current wall-clock time.
        return now - tokenSent < TOKEN_VALID_TIME;
    }
}
