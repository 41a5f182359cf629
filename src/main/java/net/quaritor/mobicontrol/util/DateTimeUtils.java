package net.quaritor.mobicontrol.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;

/**
 * Utility class for converting date and time.
 *
 */
public final class DateTimeUtils {
    /** Seconds in one hour. */
    public static final int SECONDS_IN_HOUR = 3600;
    /** Seconds in minute. */
    public static final int SECONDS_IN_MINUTE = 60;
    /** Milliseconds in second. */
    public static final int MILLISEC_IN_SEC = 1000;


    /**
     * 100 ns units from 1 Jan 1601 to 1 Jan 1970: 11644473600 s × 10^7.
     */
    @VisibleForTesting
    static final long EPOCH_BIAS = 116444736000000000L;
    @VisibleForTesting
    static final long RATE_DIFF = 10000; // 100 nanosecond units per millisecond

    /**
     * SimpleDateFormat is not thread-safe. Every method using these shared instances is
     * synchronized. They format in the default time zone.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATE_HOURS_MINUTES_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private DateTimeUtils() {
    }

    /**
     * Formats current date and time as string.
     *
     * @return date and time as string.
     */
    public static String formatCurrentDateAndTime() {
        return formatDateAndTime(new Date());
    }

    /**
     * Formats the given date as Date and Time string.
     *
     * @param date the Date.
     * @return Date and Time as String.
     */
    public static synchronized String formatDateAndTime(Date date) {
        return DATE_TIME_FORMAT.format(date);
    }

    /**
     * Formats the given date as Date and Hour and Minutes string.
     *
     * @param date the Date.
     * @return Date and Hour and Minutes as String.
     */
    public static synchronized String formatDateHoursAndMinutes(Date date) {
        return DATE_HOURS_MINUTES_FORMAT.format(date);
    }

    /**
     * Formats the given date.
     *
     * @param date the Date.
     * @return Date as String.
     */
    public static synchronized String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Converts the Windows time given in number of 100 nanoseconds units since January 1, 1601 into Unix time, which represents the time
     * elapsed since January 1, 1970. Unix time does not take leap seconds into account i.e. it is equivalent to UTC.
     *
     * @param windowsTime time in Windows Filetime format.
     * @return Unix Time - number of milliseconds since January 1, 1970 (UTC)
     */
    public static long convertWindowsTimeToUnixTime(long windowsTime) {
        // Windows time is a count of 100 nanosecond units since 1 Jan 1601.
        return (windowsTime - EPOCH_BIAS) / RATE_DIFF;
    }

    /**
     * Converts the Java time given in number of milliseconds since January 1, 1970 into Windows time, which represents the time
     * elapsed since January 1, 1601 .
     *
     * @param javaTime time in Java time format(milliseconds).
     * @return Windows time - number of 100 nanosecond units since January 1, 1601 (UTC)
     */
    public static long convertJavaTimeToWindowsTime(long javaTime) {
        // Windows time is a count of 100 nanosecond units since 1 Jan 1601.
        return (javaTime * RATE_DIFF) + EPOCH_BIAS;
    }

    /**
     * Converts from secs to millisecs.
     *
     * @param secs the value in secs.
     * @return value in millisecs.
     */
    public static long convertSecondsToMilliseconds(long secs) {
        return secs * MILLISEC_IN_SEC;
    }

    /**
     * Converts from millisecs to secs.
     *
     * @param ms the value in millisecs.
     * @return value in secs.
     */
    public static long convertMillisecondsToSeconds(long ms) {
        // Truncates toward zero: 1999 gives 1, and -1999 gives -1.
        return ms / MILLISEC_IN_SEC;
    }

    /**
     * Converts time to seconds.
     * @param hours the hours
     * @param minutes the minutes
     * @param seconds the seconds
     * @return the total in seconds
     */
    public static int getSeconds(int hours, int minutes, int seconds) {
        // Example: 1, 2, 3 gives 3723. int overflow starts at about 596523 hours.
        return hours * SECONDS_IN_HOUR + minutes * SECONDS_IN_MINUTE + seconds;
    }

    /**
     * Corrects the unix time in secs by the daylight saving time.
     *
     * @param unixTime unix time in secs.
     * @return daylight saving time.
     */
    public static long dayLightCorrection(long unixTime) {
        final TimeZone tz = TimeZone.getDefault();
        long offset = tz.getRawOffset();

        // DST is checked at the given instant in the default zone, so the result depends on device
        // settings.
        if (tz.inDaylightTime(new Date(convertSecondsToMilliseconds(unixTime)))) {
            offset += tz.getDSTSavings();
        }

        return unixTime + convertMillisecondsToSeconds(offset);
    }

    /**
     * Parses string for time in format hh:mm. Also it can parse the following formats:<br>
     * h:mm<br>
     * hh:m<br>
     *
     * @param stringTime
     *          the time in string format
     * @return time in seconds.
     */
    public static long parseTime(String stringTime) {
        String hr;
        String min;
        // With no ':', sepIndex is -1 and substring throws StringIndexOutOfBoundsException.
        // Non-digit parts throw NumberFormatException.
        final int sepIndex = stringTime.indexOf(':');
        hr = stringTime.substring(0, sepIndex);
        min = stringTime.substring(sepIndex + 1);

        final int hours = Integer.valueOf(hr);
        final int mins = Integer.valueOf(min);
        // No range check: "9:05" gives 32700, and "25:70" gives 94200.
        return getSeconds(hours, mins, 0);
    }

    /**
     * Maps current local time to UTC (Coordinated Universal Time) time zone
     *
     * @return local time converted to UTC time zone which is used internally by MobiControl
     */
    public static long getCurrentUtcTime() {
        long localLongTime = System.currentTimeMillis();
        int offset = TimeZone.getDefault().getOffset(localLongTime);
        return localLongTime + offset;
    }

    /**
     * Convert time in Utc timezone to local time zone
     *
     * @param utcTimestampInSeconds
     *          UTC timestamp in seconds
     * @return date long representation
     */
    public static long convertUtcTimeToLocalTimeInSecond(long utcTimestampInSeconds) {
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getRawOffset();
        if (zone.inDaylightTime(new Date(utcTimestampInSeconds * MILLISEC_IN_SEC))) {
            offset += zone.getDSTSavings();
        }
        // The millisecond offset is divided to seconds before subtracting. Example: UTC+2 without
        // DST subtracts 7200.
        return utcTimestampInSeconds - offset / MILLISEC_IN_SEC;
    }

    /**
     * Formats the given long based on user-selected date display format in device system settings
     * @param longTime time in long
     * @param context Context
     * @return String
     */
    public static String formatToUserSelectedDateFormat(long longTime, Context context) {
        // Formats the date part only, in the pattern from device settings. longTime is in
        // milliseconds.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(new Date(longTime));
    }

    /**
     * Get Server current time use UTC time
     *
     * @return long
     */
    public static long getCMTime() {
        return getCurrentUtcTime();
    }

    /**
     * Get timezone offset for given time.
     *
     * @param currentTime the time for which offset need to consider
     * @return - timezone offset
     */
    public static long getTimeZoneShift(long currentTime) {
        TimeZone zone = TimeZone.getDefault();
        // Includes any DST shift at currentTime. The result is in milliseconds.
        int offset = zone.getOffset(currentTime);
        return offset;
    }
}
