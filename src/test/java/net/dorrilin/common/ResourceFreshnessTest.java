/*
 * Checks PLUtil's staleness rule. A resource with no recorded update time is stale, recording one
 * makes it fresh, and times are kept apart by resource, id and subKey. A half-hour-old time
 * written straight into the "updated_times" preferences shows the default threshold lies above 30
 * minutes, while an overridden threshold of 10 marks it stale. The test ends by comparing clearing
 * one resource with clearing all.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.dorrilin.common.PLUtil.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The freshness rule the loaders rest on: refetch when never fetched or older than the threshold. */
@RunWith(RobolectricTestRunner.class)
public class ResourceFreshnessTest {

    @Test
    public void resourcesGoStale() {
        // Removes any override so the default threshold applies.
        SettingsManager.delete(Setting.OverriddenStaleThreshold);
        // Starts with no recorded times, so CALENDARS must read stale.
        PLUtil.clearUpdatedTimes();
        assertTrue(PLUtil.isResourceStale(Resource.CALENDARS));
        PLUtil.setUpdatedTime(Resource.CALENDARS);
        assertFalse(PLUtil.isResourceStale(Resource.CALENDARS));

        // id and subKey variants are kept apart
        PLUtil.setUpdatedTime(Resource.DIRECTORY, 3);
        PLUtil.setUpdatedTime(Resource.ACCOUNT, 3, "directory");
        assertFalse(PLUtil.isResourceStale(Resource.DIRECTORY, 3));
        // Id 4 was never recorded, and the key without an id is distinct from the id-3 key.
        assertTrue(PLUtil.isResourceStale(Resource.DIRECTORY, 4));
        assertTrue(PLUtil.isResourceStale(Resource.DIRECTORY));
        assertFalse(PLUtil.isResourceStale(Resource.ACCOUNT, 3, "directory"));
        // ACCOUNT with id 3 but no subKey is a different key from the one with "directory".
        assertTrue(PLUtil.isResourceStale(Resource.ACCOUNT, 3));

        // half an hour old: fresh by default, stale past an overridden 10-minute threshold
        PLApplication.getContext().getSharedPreferences("updated_times", 0).edit()
                .putLong(Resource.SCHOOLS.name(), System.currentTimeMillis() - 30 * 60000L).commit();
        // Thirty minutes old still reads fresh, so the default threshold is longer than that.
        assertFalse(PLUtil.isResourceStale(Resource.SCHOOLS));
        SettingsManager.setInteger(Setting.OverriddenStaleThreshold, 10);
        assertTrue(PLUtil.isResourceStale(Resource.SCHOOLS));
        // Dropping the override again keeps later checks on the default.
        SettingsManager.delete(Setting.OverriddenStaleThreshold);

        PLUtil.clearUpdatedTime(Resource.CALENDARS);
        assertTrue(PLUtil.isResourceStale(Resource.CALENDARS));
        // Clearing one resource leaves the others' times in place; only clearUpdatedTimes wipes
        // every variant.
        assertFalse(PLUtil.isResourceStale(Resource.DIRECTORY, 3));
        PLUtil.clearUpdatedTimes();
        assertTrue(PLUtil.isResourceStale(Resource.DIRECTORY, 3));
        assertTrue(PLUtil.isResourceStale(Resource.ACCOUNT, 3, "directory"));
    }
}
