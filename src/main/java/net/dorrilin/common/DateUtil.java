package net.dorrilin.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utilities for working with dates
 */
public final class DateUtil
{
    /**
     * Joda pattern used for API timestamps. HH is the 24-hour clock, for example "2020-03-04
     * 17:05:00".
     */
    public static final String apiDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * The same pattern with a numeric zone offset added, for example "... +0000".
     */
    public static final String apiDateTimeTimezoneFormat = apiDateTimeFormat + " Z";

    private DateUtil()
    {

    }

    /**
     * Format the given dateTime using the login organization's timezone
     *
     * @param dateTime The date to format
     * @param format   The format to use for output formatting
     * @return The formatted dateTime
     */
    @NonNull
    public static String formatDateTime(@NonNull DateTime dateTime, @NonNull String format)
    {
        return formatDateTime(dateTime, format, PLUtil.getLoginOrgTimezone());
    }

    /**
     * Format the given dateTime using the given formatter
     *
     * @param dateTime The dateTime to format
     * @param formatter The formatter to use
     * @return The formatted dateTime
     */
    @NonNull
    public static String formatDateTime(@NonNull DateTime dateTime, @NonNull DateTimeFormatter formatter) {
        return dateTime.toString(formatter);
    }

    /**
     * Format the given dateTime using the given timezone
     *
     * @param dateTime The dateTime to format
     * @param format   The format to use for output formatting
     * @param timeZone The timezone to use to format the time
     * @return The formatted dateTime
     */
    @NonNull
    public static String formatDateTime(@NonNull DateTime dateTime,
                                        @NonNull String format,
                                        @NonNull DateTimeZone timeZone)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format)
                                                    .withZone(timeZone);
        return formatDateTime(dateTime, formatter);
    }

    /**
     * @return The login organization's timezone if it's set, otherwise the default device timezone
     */
    @NonNull
    public static DateTimeZone getLoginOrgTimezone()
    {
        String timezoneStr = SettingsManager.getString(Setting.Timezone, "");
        // An empty or invalid setting falls back to the device zone. A non-empty id that Joda does
        // not recognise makes forID throw IllegalArgumentException.
        return PLUtil.validateString(timezoneStr) ?
                DateTimeZone.forID(timezoneStr) :
                DateTimeZone.getDefault();
    }

    /**
     * @param first    The first date to compare
     * @param second   The second date to compare
     * @param timeZone An optional timezone to interpret the date times in. Supplying this is
     *                 important if dates spanning more than a day are being compared
     * @return If the two dates are in the same day
     */
    public static boolean isSameDate(@NonNull DateTime first,
                                     @NonNull DateTime second,
                                     @Nullable DateTimeZone timeZone)
    {
        if (timeZone != null)
        {
            first = first.withZone(timeZone);
            second = second.withZone(timeZone);
        }
        // Both values are cut to midnight in their own zones. With a null timeZone, values in
        // different zones can compare unequal even when they fall on the same calendar day.
        first = first.withTimeAtStartOfDay();
        second = second.withTimeAtStartOfDay();
        return first.isEqual(second);
    }

    /**
     * Parse the given dateString using the login organization's timezone
     *
     * @param dateString The string to be parsed
     * @param format     The format to look for
     * @return A DateTime if the parsing was successful
     */
    @NonNull
    public static DateTime parseDateTime(@NonNull String dateString, @NonNull String format)
    {
        return parseDateTime(dateString, format, PLUtil.getLoginOrgTimezone());
    }

    /**
     * Parse the given dateString with the api format using the given timezone
     *
     * @param dateString The string to be parsed
     * @param timezone   The timezone to use for parsing
     * @return A DateTime if the parsing was successful
     */
    @NonNull
    public static DateTime parseDateTime(@NonNull String dateString,
                                         @NonNull DateTimeZone timezone)
    {
        return parseDateTime(dateString, apiDateTimeFormat, timezone);
    }

    /**
     * Parse the given dateString using the given timezone
     *
     * @param dateString The string to be parsed
     * @param format     The format to look for
     * @param timezone   The timezone to use for parsing
     * @return A DateTime if the parsing was successful
     */
    @NonNull
    public static DateTime parseDateTime(@NonNull String dateString,
                                         @NonNull String format,
                                         @NonNull DateTimeZone timezone)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format)
                                                    .withZone(timezone);
        // The text is read as wall-clock time in the given zone and then converted to UTC. For
        // example, "2020-01-01 12:00:00" in a UTC-5 zone becomes 17:00 UTC.
        return formatter.parseDateTime(dateString)
                        .withZone(DateTimeZone.UTC);
    }

    /**
     * Try to parse a date with the api format
     *
     * @param dateString The dateString to parse
     * @return The DateTime if the parsing was successful
     * @throws IllegalArgumentException If the string doesn't match the format
     */
    @NonNull
    public static DateTime parseDateTime(@NonNull String dateString)
    {
        return parseDateTime(dateString, apiDateTimeFormat, PLUtil.getLoginOrgTimezone());
    }

    /**
     * Try to parse a date with the given format, or the fallback format
     *
     * @param dateString     The dateString to parse
     * @param format         The possible date format
     * @param timeZone       The timeZone the date is in
     * @param fallbackFormat The fallback date format
     * @return The DateTime if the parsing was successful
     * @throws IllegalArgumentException If no format is found
     */
    @NonNull
    public static DateTime parseDateTimeFallback(@NonNull String dateString,
                                                 @NonNull String format,
                                                 @NonNull DateTimeZone timeZone,
                                                 @NonNull String fallbackFormat)
    {
        DateTime ret;
        try
        {
            ret = parseDateTime(dateString, format, timeZone);
        }
        catch (IllegalArgumentException e)
        {
            // Only a parse failure in the first format leads to the fallback. If the fallback also
            // fails, its IllegalArgumentException is thrown to the caller.
            ret = parseDateTime(dateString, fallbackFormat, timeZone);
        }
        return ret;
    }

    public static boolean shouldUse24HourFormat()
    {
        return shouldUse24HourFormat(PLApplication.getContext());
    }

    public static boolean shouldUse24HourFormat(@NonNull Context context)
    {
        return DateFormat.is24HourFormat(context);
    }
}
