/*
 * Checks DateUtil's time-zone handling. The organisation zone comes from Setting.Timezone and
 * falls back to the JVM default when unset. API strings are read as that zone's local time into
 * UTC values and formatted back into it, day comparisons use a given zone, and
 * parseDateTimeFallback tries the API format before a date-only one.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: API dates are read and shown in the organisation's time zone (Setting.Timezone). */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void datesFollowTheOrganisationsZone() {
        SettingsManager.delete(Setting.Timezone);
        assertEquals(DateTimeZone.getDefault(), DateUtil.getLoginOrgTimezone());

        SettingsManager.setString(Setting.Timezone, "America/Chicago");
        // Noon read in Chicago, six hours behind UTC in winter, becomes 18:00 UTC, and the result
        // carries the UTC zone.
        DateTime noon = DateUtil.parseDateTime("2020-01-15 12:00:00");
        assertEquals(new DateTime(2020, 1, 15, 18, 0, DateTimeZone.UTC), noon);
        assertEquals(DateTimeZone.UTC, noon.getZone());
        // Formatting converts back to the organisation zone, giving 12:00 again.
        assertEquals("2020-01-15 12:00", DateUtil.formatDateTime(noon, "yyyy-MM-dd HH:mm"));

        // 03:00 UTC on the 16th is still the 15th in Chicago
        DateTime late = new DateTime(2020, 1, 16, 3, 0, DateTimeZone.UTC);
        assertTrue(DateUtil.isSameDate(noon, late, DateUtil.getLoginOrgTimezone()));
        assertFalse(DateUtil.isSameDate(noon, late, DateTimeZone.UTC));
        // A null zone makes isSameDate return false for these two instants.
        assertFalse(DateUtil.isSameDate(noon, late, null));

        DateTimeZone chicago = DateUtil.getLoginOrgTimezone();
        // The API format rejects a bare date, so the date-only pattern is used. Midnight in
        // Chicago is 06:00 UTC.
        assertEquals(new DateTime(2020, 1, 15, 6, 0, DateTimeZone.UTC),
                DateUtil.parseDateTimeFallback("2020-01-15", DateUtil.apiDateTimeFormat, chicago, "yyyy-MM-dd"));
        assertEquals(noon, DateUtil.parseDateTimeFallback("2020-01-15 12:00:00", DateUtil.apiDateTimeFormat, chicago, "yyyy-MM-dd"));
        // Text that matches neither pattern throws IllegalArgumentException.
        try {
            DateUtil.parseDateTimeFallback("15/01/2020", DateUtil.apiDateTimeFormat, chicago, "yyyy-MM-dd");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
