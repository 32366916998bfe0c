package dk.garlarex.mobilbillet.utils.date;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ValidityHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Class for parsing dates. Date formats are hard coded.
 */
public class DateTimeUtils {
    private static final String TAG = DateTimeUtils.class.getSimpleName();

    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * Locale.US is fixed so English day and month names parse whatever the device locale is.
     */
    private static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * SimpleDateFormat is not thread-safe, and this shared instance also has its time zone changed
     * by other methods, so the methods here that use it are synchronized.
     */
    public static final SimpleDateFormat ISO_8601 = new SimpleDateFormat(DEFAULT_DATE_FORMAT, MBApp.defaultLocale);

    // Make sure timezone is UTC for ISO_8601
    static {
        ISO_8601.setTimeZone(TIMEZONE_UTC);
    }

    /**
     * Reads the text as UTC; returns null and logs when it cannot be parsed.
     */
    public static synchronized Date parse(String iSO8601DateTime) {
        Date result = null;
        try {
            result = ISO_8601.parse(iSO8601DateTime);
        } catch (ParseException e) {
            AppLog.error(TAG, "ParseException in DateTimeUtils::parse", e);
        }
        return result;
    }

    /**
     * Handles header dates such as "Tue, 15 Nov 1994 08:12:31 +0000"; returns null on failure.
     */
    public static synchronized Date parseDateFromServerHeader(String serverHeaderDate) {
        Date result = null;
        try {
            result = SERVER_DATE_FORMAT.parse(serverHeaderDate);
        } catch (ParseException e) {
            AppLog.error(TAG, "ParseException in DateTimeUtils::parseDateFromServerHeader", e);
        }
        return result;
    }

    /**
     * Parses a timestamp given in the defaultTimezone
     *
     * @param iSO8601DateTime timestamp
     * @return the parsed date, or null if it could not be parsed
     */
    public static synchronized Date parseDateFromServer(String iSO8601DateTime) {
        // Amend an ISO_8601 dateformat to use default TimeZone
        ISO_8601.setTimeZone(MBApp.defaultTimeZone);

        // A parse failure still falls through to the reset below, because parse catches the
        // exception.
        Date dtDate = DateTimeUtils.parse(iSO8601DateTime);

        // Reset Timezone to UTC
        ISO_8601.setTimeZone(TIMEZONE_UTC);
        return dtDate;
    }

    /**
     * Formats a timestamp in the defaultTimezone
     *
     * @param dtDate timestamp
     * @return the timestamp formatted in the defaultTimezone
     */
    public static synchronized String format(Date dtDate) {
        // Temporarily set SimpleDateFormat ISO_8601 to defaultTimezone
        ISO_8601.setTimeZone(MBApp.defaultTimeZone);

        // The reset below is only reached if format does not throw, e.g. on a null date.
        String strDate = ISO_8601.format(dtDate);

        // Reset Timezone to UTC
        ISO_8601.setTimeZone(TIMEZONE_UTC);
        return strDate;
    }

    public static Date convertToTimeZone(Date date, TimeZone fromTZ, TimeZone toTZ) {
        DateTimeZone fromDateTimeZone = DateTimeZone.forTimeZone(fromTZ);
        DateTimeZone toDateTimeZone = DateTimeZone.forTimeZone(toTZ);

        // The instant is read as wall-clock time in the default zone (the one MBApp sets, which
        // Joda's own cached default does not follow), and those wall fields are then taken to
        // belong to fromTZ.
        org.joda.time.DateTime srcDateTime = new LocalDateTime(date.getTime(), DateTimeZone.forTimeZone(TimeZone.getDefault())).toDateTime(fromDateTimeZone);
        org.joda.time.DateTime convertedDateTime = srcDateTime.withZone(toDateTimeZone);
        // Gives back the wall-clock time in toTZ as a Date in the default zone; e.g. 12:00 from
        // UTC to UTC+1 gives 13:00.
        return convertedDateTime.toLocalDateTime().toDate();
    }

    /**
     * Moves a chosen time of day that is already past on today's date up to the current time, then
     * rounds it.
     */
    public static ValidityHelper.RoundedDateTimeContainer correctDateTime(int selectedHourOfDay, int selectedMinute, Calendar validFrom) {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        int currentDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        int currentYear = now.get(Calendar.YEAR);

        int selectedDayOfMonth = validFrom.get(Calendar.DAY_OF_MONTH);
        int selectedMonth = validFrom.get(Calendar.MONTH);
        int selectedYear = validFrom.get(Calendar.YEAR);

        // Only the calendar date is compared; on any other day the chosen time is kept as it is.
        boolean isSelectedDateCurrentDate = selectedDayOfMonth == currentDayOfMonth
                && selectedMonth == currentMonth
                && selectedYear == currentYear;

        int selectedHour = selectedHourOfDay;
        int selectedValidFromMinute = selectedMinute;
        if (isSelectedDateCurrentDate) { // if the validFrom date has been set to today, make sure the time is not in the past
            boolean isSelectedHourInPast = selectedHourOfDay < currentHour;
            selectedHour = isSelectedHourInPast ? currentHour : selectedHourOfDay;
            boolean isSelectedHourCurrentHour = selectedHour == currentHour;
            // An earlier hour takes the current hour and minute. In the same hour, an earlier
            // minute is raised to the current minute.
            selectedValidFromMinute = isSelectedHourInPast ? currentMinute : isSelectedHourCurrentHour && selectedMinute < currentMinute ? currentMinute : selectedMinute;
        }
        return ValidityHelper.formatTimeRoundedIfNeeded(selectedHour, selectedValidFromMinute);
    }
}
