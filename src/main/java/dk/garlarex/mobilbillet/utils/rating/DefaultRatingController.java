/*
 * Keeps the rating-prompt schedule in shared preferences, taking time from the injected DateTime.
 * setRatingTime sets a first show time six days ahead only once, and postponeRatingTime pushes it
 * 21 days ahead and counts one more postponement. shouldShowPopup compares that time with now
 * unless the never-show flag is set. The show and postpone counters decide
 * isRatingDialogShownTooMuch.
 */
package dk.garlarex.mobilbillet.utils.rating;

import android.content.SharedPreferences;

import dk.garlarex.mobilbillet.utils.date.DateTime;

/**
 * @see RatingController
 */
public class DefaultRatingController implements RatingController {

    public static final long POPUP_DELAY_TIME = 1000 * 60 * 60 * 24 * 6; // 6 days in millis

    /**
     * This is computed in int arithmetic as 1,814,400,000, which still fits below the int maximum
     * before it is widened to long.
     */
    public static final long POSTPONE_TIME = 1000 * 60 * 60 * 24 * 21; // 21 days in millis

    public static final int MAX_SHOW_TIMES = 3;

    public static final int MAX_POST_PONE_TIMES = 2;

    public static final String KEY_VERSION_KEY = "key.rating_version_key";

    public static final String KEY_SHOW_RATING_TIME = "key.rating_show_time";

    public static final String KEY_TIMES_POSTPONED = "key.rating_times_postponed";

    public static final String KEY_TIMES_SHOWED = "key.rating_times_showed";

    public static final String KEY_SHOW_CONFIRMATION = "key.rating_show_confirmation";

    public static final String KEY_NEVER_SHOW = "key.rating_never_show";

    private final SharedPreferences sharedPreferences;
    private final DateTime dateTime;

    public DefaultRatingController(SharedPreferences sharedPreferences, DateTime dateTime) {
        this.sharedPreferences = sharedPreferences;
        this.dateTime = dateTime;
    }

    /**
     * Will set popUpTime only when its default value == 0
     */
    @Override
    public void setRatingTime() {
        // A value of 0 stands for unset, so later calls keep the first schedule.
        long latestRatingTime = sharedPreferences.getLong(KEY_SHOW_RATING_TIME, 0);
        if (latestRatingTime == 0) {
            long showTime = dateTime.currentTimeMillis() + POPUP_DELAY_TIME;
            sharedPreferences.edit().putLong(KEY_SHOW_RATING_TIME, showTime).apply();
        }
    }

    @Override
    public void postponeRatingTime() {
        int timesPostponed = sharedPreferences.getInt(KEY_TIMES_POSTPONED, 0);
        long showTime = dateTime.currentTimeMillis() + POSTPONE_TIME;
        // Any earlier show time is overwritten, so postponing always counts from now and not from
        // the old schedule.
        sharedPreferences.edit().putLong(KEY_SHOW_RATING_TIME, showTime).putInt(KEY_TIMES_POSTPONED, ++timesPostponed).apply();
    }

    @Override
    public boolean shouldShowPopup() {
        long latestRatingTime = sharedPreferences.getLong(KEY_SHOW_RATING_TIME, 0);
        // A stored time of 0 never shows. Example: a stored time of 1,000 and a now of 1,000 give
        // a difference of 0, which already counts as due.
        boolean rightTime = latestRatingTime != 0 && dateTime.currentTimeMillis() - latestRatingTime >= 0;
        return !neverShow() && rightTime;
    }

    private boolean neverShow() {
        return sharedPreferences.getBoolean(KEY_NEVER_SHOW, false);
    }

    @Override
    public void setNeverShowAgain() {
        // Sets the never-show flag that shouldShowPopup checks, so no later time brings the popup
        // back.
        sharedPreferences.edit().putBoolean(KEY_SHOW_CONFIRMATION, false).putBoolean(KEY_NEVER_SHOW, true).apply();
    }

    @Override
    public void setVersionKey(String versionKey) {
        sharedPreferences.edit().putString(KEY_VERSION_KEY, versionKey).apply();
    }

    @Override
    public void setShown() {
        int timesShowed = sharedPreferences.getInt(KEY_TIMES_SHOWED, 0);
        sharedPreferences.edit().putInt(KEY_TIMES_SHOWED, ++timesShowed).apply();
    }

    @Override
    public boolean isRatingDialogShownTooMuch() {
        long timesPostponed = sharedPreferences.getInt(KEY_TIMES_POSTPONED, 0);
        long timesShowed = sharedPreferences.getInt(KEY_TIMES_SHOWED, 0);
        // Either limit is enough on its own. Example: two postponements and one show already
        // return true.
        return timesPostponed >= MAX_POST_PONE_TIMES || timesShowed >= MAX_SHOW_TIMES;
    }
}
