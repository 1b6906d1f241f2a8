/*
 * Exercises SettingsManager's typed accessors, where each Setting is read and written through the
 * method for its type. The V variants take an extra string or int suffix that forms a separate
 * stored value. Settings are wiped before each test so values do not carry across. The tests cover
 * scalar, date-time and JSON values, existence and deletion, and refusals signalled by
 * IllegalArgumentException. They also cover list and set storage, capped recent lists, and how a
 * new SendData form takes saved defaults.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.dorrilin.common.model.SendData;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** J32: typed settings round-trip through SettingsManager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void clear() {
        // Settings persist across tests, so each test starts from an empty store.
        SettingsManager.clearAllSettings();
    }

    @Test
    public void scalarAndJsonSettingsRoundTrip() throws Exception {
        SettingsManager.setBoolean(Setting.HasEula, true);
        // The "_CAFETERIA" suffix stores a value apart from the same setting with any other
        // suffix.
        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", true);
        SettingsManager.setInteger(Setting.MyAccountID, 42);
        SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, "", 7);
        SettingsManager.setString(Setting.OrgName, "North");
        SettingsManager.setStringV(Setting.ButtonTitleV, "news", "News");
        // A fixed instant keeps the DateTime equality checks exact.
        DateTime when = new DateTime(1600000000000L);
        SettingsManager.setDateTime(Setting.AppLastUseTime, when);
        // Integer suffixes work like string ones: 3 selects one stored value of CalendarV.
        SettingsManager.setDateTimeV(Setting.CalendarV, 3, when.plusDays(1));
        // PLUtil.checkPermission reads this object, as the editMyPassword check below shows.
        SettingsManager.setJsonObject(Setting.Permissions, new JSONObject("{\"editMyPassword\":true}"));
        SettingsManager.setJsonArrayV(Setting.BusinessesV, 12, new JSONArray("[1,2]"));

        assertTrue(SettingsManager.getBoolean(Setting.HasEula, false));
        assertTrue(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", false));
        // The "" suffix was never written, so the default false comes back, showing suffixes do
        // not share a value.
        assertFalse(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "", false));
        assertEquals(42, SettingsManager.getInteger(Setting.MyAccountID, 0));
        assertEquals(7, SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, "", 0));
        // The generic get returns the stored value boxed, here Boolean.TRUE.
        assertEquals(Boolean.TRUE, SettingsManager.get(Setting.HasEula));
        SettingsManager.put(Setting.SharePopupLaunchCount, 3);
        assertEquals(3, SettingsManager.get(Setting.SharePopupLaunchCount));
        assertEquals("North", SettingsManager.getString(Setting.OrgName, null));
        assertEquals("News", SettingsManager.getStringV(Setting.ButtonTitleV, "news", null));
        assertEquals(when, SettingsManager.getDateTime(Setting.AppLastUseTime, null));
        assertEquals(when.plusDays(1), SettingsManager.getDateTimeV(Setting.CalendarV, 3, null));
        assertTrue(PLUtil.checkPermission("editMyPassword"));
        assertEquals(2, SettingsManager.getJsonArrayV(Setting.BusinessesV, 12).getInt(1));

        // null JSON is kept as "" and reads back as null
        SettingsManager.setJsonArray(Setting.AlertTriggers, null);
        // Storing null JSON still creates the key, so exists is true while the typed read gives
        // null.
        assertTrue(SettingsManager.exists(Setting.AlertTriggers));
        assertNull(SettingsManager.getJsonArray(Setting.AlertTriggers));
        SettingsManager.delete(Setting.OrgName);
        SettingsManager.deleteV(Setting.BusinessesV, 12);
        assertFalse(SettingsManager.exists(Setting.OrgName));
        assertFalse(SettingsManager.existsV(Setting.BusinessesV, 12));
        // After delete, the getter falls back to the supplied default "d".
        assertEquals("d", SettingsManager.getString(Setting.OrgName, "d"));

        // wrong type, a suffix the setting does not allow, and generic put of another type are refused
        for (Runnable bad : new Runnable[]{
                new Runnable() { public void run() { SettingsManager.getInteger(Setting.HasEula, 0); } },
                new Runnable() { public void run() { SettingsManager.setBooleanV(Setting.NativeCalendarsV, "_cafeteria", true); } },
                new Runnable() { public void run() { SettingsManager.put(Setting.OrgName, "x"); } }}) {
            // Each bad call must throw IllegalArgumentException; fail() throws AssertionError,
            // which the catch does not take, so a call that returns normally fails the test.
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }

        // clearAllSettings removes suffixed values as well as plain ones.
        SettingsManager.clearAllSettings();
        assertFalse(SettingsManager.exists(Setting.HasEula));
        assertFalse(SettingsManager.existsV(Setting.CalendarV, 3));
    }

    /** A new message form takes the saved defaults, category included, and is default until a field changes. */
    @Test
    public void newSendDataTakesTheDefaults() throws Exception {
        // setDefaultData returns true when it accepts the JSON; the fields become the saved
        // defaults for new forms.
        assertTrue(SendData.setDefaultData(new JSONObject("{\"category\": 4, \"emergencyCategory\": 9, \"priority\": 2,"
                + " \"timezoneID\": \"America/Chicago\", \"startDateTime\": \"2020-01-02 08:00:00\", \"endDateTime\": \"2030-01-02 08:00:00\"}")));
        SendData form = new SendData();
        // Category 4 comes from the saved defaults, not from the constructor's caller.
        assertEquals(Integer.valueOf(4), form.getCategory());
        assertTrue(form.isDefault());
        form.setCategory(2);
        // Any change from the defaults makes isDefault false.
        assertFalse(form.isDefault());
        form.useEmergencySettings(false);
        // isDefault is not a one-way flag: after useEmergencySettings(false) it reads true again.
        assertTrue(form.isDefault());
    }

    @Test
    public void listAndSetSettingsRoundTrip() {
        // an unset list reads as empty: the legacy reader gets "" and split("") is empty
        assertTrue(PLUtil.split("").isEmpty());
        // Entries are trimmed and blank ones dropped: " 3, ,7 " gives "3" and "7".
        assertEquals(Arrays.asList("3", "7"), PLUtil.split(" 3, ,7 "));
        // Unset lists and sets read back empty, not null, so callers can iterate them directly.
        assertTrue(SettingsManager.getIntegerList(Setting.DeletedMessages).isEmpty());
        assertTrue(SettingsManager.getIntegerSet(Setting.MyOrgs).isEmpty());
        assertTrue(SettingsManager.getStringList(Setting.RoleTypes).isEmpty());

        // Lists keep order and duplicates: 9, 1, 9 read back unchanged.
        SettingsManager.setIntegerList(Setting.NewsEntries, Arrays.asList(9, 1, 9));
        SettingsManager.setIntegerListV(Setting.OrgsWithCalendarsV, "_CAFETERIA", Arrays.asList(4));
        SettingsManager.setIntegerSet(Setting.MyOrgs, new HashSet<>(Arrays.asList(5, 6)));
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(8)));
        SettingsManager.setStringList(Setting.RoleTypes, Arrays.asList("PARENT", "STAFF"));
        SettingsManager.setStringSet(Setting.MyEvents, new HashSet<>(Arrays.asList("a-1")));

        assertEquals(Arrays.asList(9, 1, 9), SettingsManager.getIntegerList(Setting.NewsEntries));
        assertEquals(Arrays.asList(4), SettingsManager.getIntegerListV(Setting.OrgsWithCalendarsV, "_CAFETERIA"));
        // The list was written under "_CAFETERIA" only, so the "" suffix reads empty.
        assertTrue(SettingsManager.getIntegerListV(Setting.OrgsWithCalendarsV, "").isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(5, 6)), SettingsManager.getIntegerSet(Setting.MyOrgs));
        // With MyOrgs holding 6, newFeedShouldBeSelected(6) is true.
        assertTrue(PLUtil.newFeedShouldBeSelected(6));
        assertEquals(Collections.singleton(8), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
        assertEquals(Arrays.asList("PARENT", "STAFF"), SettingsManager.getStringList(Setting.RoleTypes));
        assertEquals(Collections.singleton("a-1"), SettingsManager.getStringSet(Setting.MyEvents));

        // recent lists: newest first, no repeats, at most five
        for (int i = 1; i <= 6; i++) {
            // After adding 1 to 6, newest first and capped at five, the list is 6, 5, 4, 3, 2.
            SettingsManager.addRecentInteger(Setting.DirectoryRecentStaff, i);
        }
        // Re-adding 4 moves it to the front and drops its old place, giving 4, 6, 5, 3, 2 with 1
        // still gone.
        SettingsManager.addRecentInteger(Setting.DirectoryRecentStaff, 4);
        assertEquals(Arrays.asList(4, 6, 5, 3, 2), SettingsManager.getIntegerList(Setting.DirectoryRecentStaff));
        // The suffixed form keeps a separate recent list per suffix, so "" stays empty.
        SettingsManager.addRecentIntegerV(Setting.WebRecentV, "_CAFETERIA", 11);
        assertEquals(Arrays.asList(11), SettingsManager.getIntegerListV(Setting.WebRecentV, "_CAFETERIA"));
        assertTrue(SettingsManager.getIntegerListV(Setting.WebRecentV, "").isEmpty());
    }
}
