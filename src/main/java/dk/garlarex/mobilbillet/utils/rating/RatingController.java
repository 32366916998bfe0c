package dk.garlarex.mobilbillet.utils.rating;

/**
 * Keeps the schedule and counters that decide when the rating prompt appears.
 */
public interface RatingController {

    /**
     * Will set specific time on when should we show rating notification
     * Will set popUpTime only when its default value == 0
     */
    void setRatingTime();

    /**
     * Will set time to show Rating Dialog much more later.
     */
    void postponeRatingTime();

    /**
     * Will response if dialog should be shown to the user or not based on shared prefs
     *
     * @return true if dialog should be shown
     */
    boolean shouldShowPopup();

    /**
     * Permanently stops the prompt.
     */
    void setNeverShowAgain();

    void setVersionKey(String versionKey);

    /**
     * Increments the show counter.
     */
    void setShown();

    /**
     * True after too many postpones or shows.
     */
    boolean isRatingDialogShownTooMuch();
}
