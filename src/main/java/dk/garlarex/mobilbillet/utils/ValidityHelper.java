package dk.garlarex.mobilbillet.utils;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ValidityHelper {

    public static final int VALID = -1;
    public static final int SAME_AS_USERNAME = 0;
    public static final int MISMATCH = 1;
    public static final int LOWER_UPPER_CASE_MIX = 2;
    public static final int MIN_LENGTH_NOT_REACHED = 3;

    /*
        Constants
     */

    private static final String DATE_FORMAT = "d. MMM yyyy";

    /**
     * Kept false; formatTimeRoundedIfNeeded returns the input time unchanged.
     */
    private static final boolean IS_TIMEROUNDING_APPLY = false;    // No rounding in validity time at this time

    /**
     * Maximum length of phone numbers when concatenating Country code with phone number
     * should not exceed this
     */
    private static final int MAX_PHONE_NUMBER_LENGTH = 15;

    /*****************
     DATE AND TIME RELATED
     *****************/

    /**
     * Constants for date and time formatting
     */
    private static final String TIME_FORMAT = "HH.mm";

    /**
     * Defines the minimal number of days between season start and end date
     */
    private static final int MIN_SEASONAL_DAY_INTERVAL = 30;

    /**
     * Defines the number of days between season start and end date
     * where start date is today's date plus 365 days
     */
    private static final int MAXIMUM_DAYS_PERIOD = 365;

    public static Date getSeasonalMinimumDate(Calendar currentGMTTime) {
        return getSeasonalMinimumDateWithCustomPeriod(currentGMTTime, MIN_SEASONAL_DAY_INTERVAL);
    }

    /**
     * Returns today one year back with the current time kept; birth dates must fall strictly
     * before this date.
     */
    public static Calendar getMaxValidBirthDateCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        return calendar;
    }

    /**
     * Returns the date MAXIMUM_DAYS_PERIOD days after the given date
     * @param currentTime     Calendar object containing current date
     * @return Date MAXIMUM_DAYS_PERIOD days after currentTime
     */
    public static Date getSeasonalMaximumDate(Calendar currentTime) {
        Calendar maximumDate = Calendar.getInstance();
        maximumDate.setTime(currentTime.getTime());
        // Setting DAY_OF_YEAR past the year's length relies on the lenient Calendar rolling over
        // into the next year; from 10 March 2023 plus 365 this yields 9 March 2024 because 2024 is
        // a leap year.
        maximumDate.set(Calendar.DAY_OF_YEAR, maximumDate.get(Calendar.DAY_OF_YEAR) + MAXIMUM_DAYS_PERIOD);
        return maximumDate.getTime();
    }

    /**
     * Given a item (Product) a new date at least minimumValidDays days from currentGMTTime
     *
     * @param currentGMTTime   Current date and time in GMT
     * @param minimumValidDays    Minimum valid days for a new product to have from current date before expiring
     * @return A date minimumValidDays days from current date, the current date counted as the first day
     */
    public static Date getSeasonalMinimumDateWithCustomPeriod(Calendar currentGMTTime, int minimumValidDays) {
        Calendar minimumDate = Calendar.getInstance();
        minimumDate.setTime(currentGMTTime.getTime());
        // Subtracting one makes the start day count as day one, so 30 days from 1 March gives 30
        // March, not 31 March; minimumValidDays of 0 therefore lands on the day before the start.
        minimumDate.set(Calendar.DAY_OF_YEAR, minimumDate.get(Calendar.DAY_OF_YEAR) + minimumValidDays-1);   // The start day counts as a valid day
        return minimumDate.getTime();                           // Return minimum valid season date for this product
    }

    /**
     * Given a item (Product) a new date given period in days from currentGMTTime
     *
     * @param currentGMTTime   Current date and time in GMT
     * @param periodDays    days after currentGMTTime to calculate maximum date from
     * @return A date ** period ** days after currentGMTTime
     */
    public static Date getSeasonalMaximumDate(Calendar currentGMTTime, int periodDays) {
        Calendar maximumDate = Calendar.getInstance();
        maximumDate.setTime(currentGMTTime.getTime());
        // Unlike the minimum date, no day is subtracted here, so periodDays of 365 ends 365 days
        // after the start, one day later than the inclusive count used for the minimum.
        maximumDate.set(Calendar.DAY_OF_YEAR, maximumDate.get(Calendar.DAY_OF_YEAR) + periodDays);
        return maximumDate.getTime();                           // Return maximum valid season date for this product
    }


    /*********************
     VALIDITY CHECKS
     *********************/

    /**
     * Checks if given date is valid (equal or bigger than minimum product)
     * @param startCalendar     Calendar Calendar date to start from
     * @param endCalendar           Calendar a user input to check against
     * @return true/false       Validation result true if user input is equal or later than minimum season date
     */

    public static boolean isValidPeriodAtLeastSeasonMinimum(@NonNull Calendar startCalendar, @NonNull Calendar endCalendar) {
        Calendar seasonalStartCalendar = Calendar.getInstance();
        // The end date passes when it is on or after the last day of the minimum period, counting
        // the start day as day one.
        seasonalStartCalendar.setTime(getSeasonalMinimumDate(startCalendar));
        return isAfterOrSameDate(endCalendar, seasonalStartCalendar);
    }
    /**
     * Checks if given date is valid (equal or bigger than minimum product).
     * Tweaked version allowing specifying custom minimum valid days
     * @param startCalendar     startCalendar Calendar date to start from
     * @param endCalendar           endCalendar Calendar endDate a user input to check against
     * @return true/false       Validation result true if user input is equal or later than minimum season date
     */

    public static boolean isValidPeriodAtLeastSeasonMinimum(@NonNull Calendar startCalendar, @NonNull Calendar endCalendar, int minimumValidDays) {
        Calendar seasonalStartCalendar = Calendar.getInstance();
        seasonalStartCalendar.setTime(getSeasonalMinimumDateWithCustomPeriod(startCalendar, minimumValidDays));
        return isAfterOrSameDate(endCalendar, seasonalStartCalendar);
    }

    /**
     * Checks if a re-edited date is valid (before the maximum season date)
     * @param startCalendar    Calendar date to start from
     * @param endCalendar          Calendar a calendar date detected from input
     * @return true/false   Result true if date is before maximum season date
     */
    public static boolean isValidPeriodBeforeSeasonMaximum(@NonNull Calendar startCalendar, @NonNull Calendar endCalendar) {
        Calendar maximumSeasonalCalendar = Calendar.getInstance();
        maximumSeasonalCalendar.setTime(getSeasonalMaximumDate(startCalendar));
        // The end must fall strictly before the maximum date computed from the start.
        return isBeforeDate(endCalendar, maximumSeasonalCalendar);
    }

    /**
     * Checks if a re-edited date is valid (before the maximum season date)
     * @param startCalendar   Calendar date to start from
     * @param endCalendar         Calendar a calendar date detected from input
     * @return true/false   Result true if date is before maximum season date
     */
    public static boolean isValidPeriodBeforeSeasonMaximum(@NonNull Calendar startCalendar, @NonNull Calendar endCalendar, int maximumValidDays) {
        Calendar maximumSeasonalCalendar = Calendar.getInstance();
        maximumSeasonalCalendar.setTime(getSeasonalMaximumDate(startCalendar, maximumValidDays));
        return isBeforeDate(endCalendar, maximumSeasonalCalendar);
    }

    /**
     * Checks if date in when is equal or after date in fromCalendar, comparing only dates NOT times
     *
     * @param when         A calendar to check if might be same or later than fromCalendar
     * @param fromCalendar A calendar to check against
     * @return true if when is same or later than fromCalendar
     */
    public static boolean isAfterOrSameDate(@NonNull Calendar when, @NonNull Calendar fromCalendar) {
        final int whenYear = when.get(Calendar.YEAR);
        final int fromYear = fromCalendar.get(Calendar.YEAR);
        final int whenMonth = when.get(Calendar.MONTH);
        final int fromMonth = fromCalendar.get(Calendar.MONTH);
        final int whenDay = when.get(Calendar.DATE);
        final int fromDay = fromCalendar.get(Calendar.DATE);

        // Comparison is by year, month and day in each calendar's own time zone, so the time of
        // day never affects the result.
        return whenYear > fromYear ||
                (whenYear == fromYear && whenMonth > fromMonth) ||
                (whenYear == fromYear && whenMonth == fromMonth && whenDay >= fromDay);

    }

    /**
     * Checks if date in when is before date in fromCalendar, comparing only dates NOT times
     *
     * @param when         A calendar to check if earlier than fromCalendar
     * @param fromCalendar A calendar to check against
     * @return true if when is earlier than fromCalendar
     */
    private static boolean isBeforeDate(@NonNull Calendar when, @NonNull Calendar fromCalendar) {
        final int whenYear = when.get(Calendar.YEAR);
        final int fromYear = fromCalendar.get(Calendar.YEAR);
        final int whenMonth = when.get(Calendar.MONTH);
        final int fromMonth = fromCalendar.get(Calendar.MONTH);
        final int whenDay = when.get(Calendar.DATE);
        final int fromDay = fromCalendar.get(Calendar.DATE);

        // Strict comparison: the same calendar date returns false, so an end date equal to the
        // maximum is rejected.
        return whenYear < fromYear ||
                (whenYear == fromYear && whenMonth < fromMonth) ||
                (whenYear == fromYear && whenMonth == fromMonth && whenDay < fromDay);

    }


    /*
        FORMATTING
        * * * * * * *
        */

    /**
     * Formats a date into the default date format defined in the constants
     * @param date      Date given
     * @return DATE_FORMAT formatted date in upper case
     */
    public static String formatDate(Date date) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, MBApp.defaultLocale);
        // The month abbreviation comes from the app locale, but upper-casing uses Locale.US so the
        // letter rules do not change with the device locale.
        return dateFormat.format(date.getTime()).toUpperCase(Locale.US);
    }

    /**
     * Formats a Calendar containing date and time as a date format defined as constants inside this class
     * @param dateCalendar      Date and time as a Calendar object
     * @return  DATE_FORMAT formatted date
     */
    public static String formatDate(Calendar dateCalendar) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, MBApp.defaultLocale);
        return dateFormat.format(dateCalendar.getTime()).toUpperCase(Locale.US);
    }

    /**
     * Validates date formatting
     * @param dateStr   String containing date
     * @return true if dateStr is a valid date formatted
     */
    public static boolean isValidDate(String dateStr) {
        return getDate(dateStr) != null;
    }

    /**
     * Parses a DATE_FORMAT formatted date (d. MMM yyyy) and returns a Date object
     * @param dateStr   DateFormat formatted date
     * @return Date object containing date and time information, or null if it could not be parsed
     */
    public static Date getDate(String dateStr) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, MBApp.defaultLocale);
        Date date = null;

        // Strict parsing rejects out-of-range values such as day 32 instead of rolling them into
        // the next month.
        dateFormat.setLenient(false);

        try {
            // Null input is not guarded here; a ParseException yields null, which isValidDate
            // reports as invalid.
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            // Unparseable input results in null
        }

        return date;
    }

    /**
     * Takes a number of hours and minutes and returns a string formatted accordingly to the time format
     * specified by TIME_FORMAT constant in this (ValidityHelper) class.
     * @param hours  Hour to format
     * @param minutes Hours minute to format
     * @return String formatted hour:minute as specified by TIME_FORMAT constant
     */
    public static String formatTime(int hours, int minutes) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, MBApp.defaultLocale);
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; seconds and the date come from now, which TIME_FORMAT does
        // not show.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return dateFormat.format(calendar.getTime()).toUpperCase(Locale.US);
    }

    /**
     * Returns a time string formatted as specified by TIME_FORMAT constant in this (ValidityHelper) class
     * @param date  A Date object containing hours and minutes in the date information
     * @return String given time formatted as specified by TIME_FORMAT constant
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat(TIME_FORMAT, MBApp.defaultLocale).format(date).toUpperCase(Locale.US);
    }

    /**
     * Formats a time into "XX.XX" format; no rounding is applied
     * @param hour int  Hour to format into "XX.XX" format
     * @param minute int    Minute to format into "XX.XX" format
     * @return RoundedDateTimeContainer Container with result in string, hours and minutes
     */
    public static RoundedDateTimeContainer formatTimeRoundedIfNeeded(int hour, int minute) {
        RoundedDateTimeContainer r = new RoundedDateTimeContainer();

        // No rounding is applied, so hour and minute are returned as given; only the formatted
        // string is added.
        r.formattedString = formatTime(hour, minute);
        r.hour = hour;
        r.minute = minute;

        return r;
    }


    /*********************
     VALIDATIONS
     *********************/

    /**
     * Validates the password validity while signing up
     * @param password          String to be validated.
     * @param passwordRepeat    Given repeated password
     * @param pwRequirements       A PasswordRequirements object providing the minimum length.
     * @return Flag constant for valid / invalid (minimum length reached and equal to repeat)
     */
    public static int isValidPassword(String password, String passwordRepeat, PasswordRequirements pwRequirements) {
        int passwordLength = password.length();

        // The zero check keeps an empty password invalid even when the required length is 0 or
        // negative.
        if (passwordLength == 0 || passwordLength < pwRequirements.getLength()) {
            return MIN_LENGTH_NOT_REACHED;
        }     // Shorter than minimum allowed length

        if (!password.equals(passwordRepeat)) {
            return MISMATCH;                                                // Mismatch in given repeat password
        }

        return VALID;
    }

    /**
     * Validates that phone number and country code are given and together do not exceed MAX_PHONE_NUMBER_LENGTH.
     * @param phoneNumber   String phone number
     * @param countryCode   String country code e.g. "+45"
     * @return true/false   Boolean validation result containing phone number
     */
    public static boolean isPhoneNumberValid(String phoneNumber, String countryCode) {
        // Simple validation of number lengths
        boolean hasPhoneNumber = phoneNumber != null && countryCode != null;
        boolean nonEmptyValues = hasPhoneNumber && !phoneNumber.isEmpty() && !countryCode.isEmpty();
        // True when the combined length fits, e.g. "+45" plus eight digits is 11, which is within
        // 15; false when the limit is exceeded.
        boolean withinMaxSize = nonEmptyValues && phoneNumber.length() + countryCode.length() <= MAX_PHONE_NUMBER_LENGTH;

        return hasPhoneNumber && nonEmptyValues && withinMaxSize;
    }

    /**
     * True when both texts are equal, character for character; two missing texts match.
     */
    public static boolean doEmailsMatch(CharSequence email, CharSequence emailRepeat) {
        return TextUtils.equals(email, emailRepeat);
    }

    public static void showPasswordValidityError(EditText editTextPassword, EditText passwordRepeat, int validityCheck, PasswordRequirements pwRequirements) {
        String message = "";
        Resources res = editTextPassword.getContext().getResources();

        switch (validityCheck) {
            case SAME_AS_USERNAME:
                message = res.getString(R.string.uierror_password_could_not_be_same_as_username);
                editTextPassword.requestFocus();
                break;
            case MISMATCH:
                message = res.getString(R.string.uierror_password_mismatch);
                passwordRepeat.requestFocus();
                break;
            case LOWER_UPPER_CASE_MIX:
                message = res.getString(R.string.uierror_password_should_be_mix_lower_and_upper);
                editTextPassword.requestFocus();
                break;
            case MIN_LENGTH_NOT_REACHED:
                // The minimum length from the requirements is filled into the message, so the
                // shown number follows the server value.
                message = res.getString(R.string.uierror_password_min_length_7_digits, pwRequirements.getLength());
                editTextPassword.requestFocus();
                break;
            // VALID and any unknown code show no message and move no focus.
            default:    // Not relevant for displaying messages
                return;
        }

        SnackbarHelper.showError(editTextPassword, message);
    }

    /**
     * Container for a formatted time together with its hour and minute
     */
    public static class RoundedDateTimeContainer {
        public String formattedString;
        public int hour;
        public int minute;
    }

    public static Boolean isBirthDateValid(int year, int month, int day) {
        Calendar calendar = getMaxValidBirthDateCalendar();
        int maxYears = calendar.get(Calendar.YEAR);
        int maxMonths = calendar.get(Calendar.MONTH);
        int maxDays = calendar.get(Calendar.DAY_OF_MONTH);

        // Strictly before the cut-off date, so a birth date exactly one year before today is
        // rejected; month is compared zero-based, matching Calendar.MONTH.
        return year < maxYears ||
                (year == maxYears && month < maxMonths) ||
                (year == maxYears && month == maxMonths && day < maxDays);
    }

    public static Calendar getValidBirthDateCalendar(int year, int month, int day) {
        Calendar calendar = null;
        if(isBirthDateValid(year, month, day)){
            calendar = Calendar.getInstance();
            // Only year, month and day are replaced; the time of day stays at the current time,
            // and month must be zero-based as Calendar expects.
            calendar.set(year, month, day);
        }else{
            // Invalid input falls back to the latest allowed date rather than returning null, so
            // callers always get a Calendar.
            calendar = getMaxValidBirthDateCalendar();
        }
        return calendar;
    }
}
